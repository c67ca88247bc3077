/*
 * Room DAO interface for test results; it declares no methods.
 */
package app.storage.dao;

import androidx.room.Dao;

@Dao
public interface TestResultDao {
}
