package app.storage.dao;

import androidx.room.Dao;
import androidx.room.Query;

import app.core.CalibrationEntity;

import java.util.List;

/**
 * Room DAO for calibration rows; beside loading them all, access goes through the implementation
 * class.
 */
@Dao
public interface CalibrationDao {
    @Query("SELECT * FROM calibration")
    List<CalibrationEntity> loadAllCalibrationsDAO();
}
