package app.storage.dao;

import androidx.room.Dao;

/**
 * Room DAO for calibration rows; it declares no query methods, so all access goes through the
 * implementation class.
 */
@Dao
public interface CalibrationDao {
}
