/*
 * Stand-in for the JavaScript side of a promise, as the React Native bridge and the Expo modules
 * bridge hand it to a native method. It records the first settlement, as a JavaScript promise
 * settles once, and lets a caller wait for it, since some results come from other threads.
 */
package standin;

import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JsPromise implements com.facebook.react.bridge.Promise, expo.modules.kotlin.Promise {
  private final CountDownLatch settled = new CountDownLatch(1);
  private volatile Object value;
  private volatile String code;
  private volatile String message;
  private volatile Throwable throwable;
  private volatile boolean rejected;

  @Override
  public synchronized void resolve(Object value) {
    if (settled.getCount() > 0) {
      this.value = value;
      settled.countDown();
    }
  }

  private synchronized void settleRejected(String code, String message, Throwable throwable) {
    if (settled.getCount() > 0) {
      this.code = code;
      // A null code stays null, and with no message and no throwable so does the message, where
      // React Native sends EUNSPECIFIED and "Error not specified." in their place.
      this.message = message != null || throwable == null ? message : throwable.getMessage();
      this.throwable = throwable;
      rejected = true;
      settled.countDown();
    }
  }

  @Override
  public void reject(String code, String message) {
    settleRejected(code, message, null);
  }

  @Override
  public void reject(String code, Throwable throwable) {
    settleRejected(code, null, throwable);
  }

  @Override
  public void reject(String code, String message, Throwable throwable) {
    settleRejected(code, message, throwable);
  }

  @Override
  public void reject(Throwable throwable) {
    settleRejected(null, null, throwable);
  }

  @Override
  public void reject(Throwable throwable, WritableMap userInfo) {
    // userInfo is dropped in this and the other userInfo overloads, where React Native hands it to
    // JavaScript with the error.
    settleRejected(null, null, throwable);
  }

  @Override
  public void reject(String code, WritableMap userInfo) {
    settleRejected(code, null, null);
  }

  @Override
  public void reject(String code, Throwable throwable, WritableMap userInfo) {
    settleRejected(code, null, throwable);
  }

  @Override
  public void reject(String code, String message, WritableMap userInfo) {
    settleRejected(code, message, null);
  }

  @Override
  public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
    settleRejected(code, message, throwable);
  }

  @Override
  public void reject(String message) {
    settleRejected(null, message, null);
  }

  /** Waits up to the given time for the promise to settle; true when it has. */
  public boolean await(long millis) throws InterruptedException {
    return settled.await(millis, TimeUnit.MILLISECONDS);
  }

  public boolean isSettled() {
    return settled.getCount() == 0;
  }

  public boolean isRejected() {
    return rejected;
  }

  public Object getValue() {
    return value;
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  @Override
  public String toString() {
    if (!isSettled()) {
      return "pending";
    }
    return rejected ? "rejected: " + message : "resolved: " + value;
  }
}
