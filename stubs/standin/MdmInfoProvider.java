/*
 * Stand-in for the MDM agent, another app on the device: its content provider under the authority
 * com.mdm.info.provider, giving the one row that the host's part set, or no row before that.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class MdmInfoProvider extends ContentProvider {
  public static final String AUTHORITY = "com.mdm.info.provider";
  private static final String[] COLUMNS =
      {"is_enrolled", "is_managed", "imei", "serial", "gsm_serial", "build_serial"};

  private Object[] row;

  /** Sets the row in the column order is_enrolled, is_managed, imei, serial, gsm_serial, build_serial. */
  public void setRow(int isEnrolled, int isManaged, String imei, String serial, String gsmSerial,
      String buildSerial) {
    row = new Object[] {isEnrolled, isManaged, imei, serial, gsmSerial, buildSerial};
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(COLUMNS);
    if (row != null) {
      cursor.addRow(row);
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
