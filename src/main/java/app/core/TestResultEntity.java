package app.core;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One answer of an accuracy test: the gesture asked for and the gesture recognised. */
@Entity(tableName = "test_result")
public class TestResultEntity {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String userName;
    public String testedHand;
    public String expectedGesture;
    public String resultGesture;

    public TestResultEntity(String userName, String testedHand, String expectedGesture, String resultGesture) {
        this.userName = userName;
        this.testedHand = testedHand;
        this.expectedGesture = expectedGesture;
        this.resultGesture = resultGesture;
    }
}
