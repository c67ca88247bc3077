/*
 * Reads, adds and deletes test results in the Room database; each result holds an id, a user name,
 * the tested hand, the expected gesture and the result gesture. Both loaders build a query and
 * pass it to readTestResults, which runs it, maps the rows and releases it. The store is a
 * singleton that keeps the first context it is given.
 */
package app.user;

import android.content.Context;
import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.storage.dao.TestResultDaoImpl;

import app.core.TestResultEntity;

import java.util.ArrayList;
import java.util.List;

import localDatabase.AppDatabase;

public class TestResultStore {
    public static TestResultStore instance;
    public Context context;

    public TestResultStore(Context context) {
        this.context = context;
    }

    public static TestResultStore getInstance(Context context) {
        if (instance == null) {
            instance = new TestResultStore(context);
        }
        return instance;
    }
    
    
    /**
     * Every stored result of all users, with no ordering requested.
     */
    public List<TestResultEntity> loadTestResults() {
        TestResultDaoImpl testResultDao = (TestResultDaoImpl) AppDatabase.getInstance(context).getTestResultDao();
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM test_result", 0);
        return readTestResults(testResultDao, query);
    }

    /** The results of one user's tests of one gesture with one hand. */
    public List<TestResultEntity> loadTestResults(String userName, String testedHand, String expectedGesture) {
        // All three filters are exact string equality, so the hand and gesture must be written
        // exactly as they were stored.
        TestResultDaoImpl testResultDao = (TestResultDaoImpl) AppDatabase.getInstance(context).getTestResultDao();
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM test_result WHERE userName=? AND testedHand=? AND expectedGesture=?", 3);
        query.bindString(1, userName);
        query.bindString(2, testedHand);
        query.bindString(3, expectedGesture);
        return readTestResults(testResultDao, query);
    }

    /**
     * The insert happens inside a transaction. If insert throws, setTransactionSuccessful is never
     * reached and endTransaction rolls the transaction back.
     */
    public void addTestResult(TestResultEntity testResult) {
        TestResultDaoImpl testResultDao = (TestResultDaoImpl) AppDatabase.getInstance(context).getTestResultDao();
        testResultDao.__db.assertNotSuspendingTransaction();
        testResultDao.__db.beginTransaction();
        try {
            testResultDao.__insertionAdapterOfTestResultEntity.insert(testResult);
            testResultDao.__db.setTransactionSuccessful();
        } finally {
            testResultDao.__db.endTransaction();
        }
    }

    /**
     * Removes all results of the user with one statement; the count of deleted rows is discarded.
     */
    public void deleteUserTestResults(String userName) {
        TestResultDaoImpl testResultDao = (TestResultDaoImpl) AppDatabase.getInstance(context).getTestResultDao();
        testResultDao.__db.assertNotSuspendingTransaction();
        // Compiled and bound before the transaction begins; each call compiles a new statement.
        SupportSQLiteStatement statement = testResultDao.__db.compileStatement("DELETE FROM test_result WHERE userName=?");
        statement.bindString(1, userName);
        testResultDao.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            testResultDao.__db.setTransactionSuccessful();
        } finally {
            testResultDao.__db.endTransaction();
        }
    }

    /**
     * Releases the query in finally, so callers must not use it again. Returns an empty list when
     * no row matches.
     */
    private static List<TestResultEntity> readTestResults(TestResultDaoImpl testResultDao, RoomSQLiteQuery query) {
        testResultDao.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(testResultDao.__db, query, false, null);
        ArrayList<TestResultEntity> results;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int userNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "userName");
            int testedHandIndex = CursorUtil.getColumnIndexOrThrow(cursor, "testedHand");
            int expectedGestureIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expectedGesture");
            int resultGestureIndex = CursorUtil.getColumnIndexOrThrow(cursor, "resultGesture");
            results = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                TestResultEntity result = new TestResultEntity(cursor.getString(userNameIndex), cursor.getString(testedHandIndex),
                        cursor.getString(expectedGestureIndex), cursor.getString(resultGestureIndex));
                // The id is set separately because the constructor takes only the four strings.
                result.id = cursor.getInt(idIndex);
                results.add(result);
            }
        } finally {
            cursor.close();
            query.release();
        }
        return results;
    }
}
