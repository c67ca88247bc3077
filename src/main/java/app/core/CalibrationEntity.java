package app.core;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A user's calibration of one hand (the HandType ordinal). */
@Entity(tableName = "calibration")
public class CalibrationEntity {
    /**
     * The key is a generated id, so nothing keeps a user to one row per hand.
     */
    @PrimaryKey(autoGenerate = true)
    public int calibrationId;
    public String userName;
    public String gesturesJson;
    public float scale;
    public float bias;
    public int hand;

    public CalibrationEntity(String userName, String gesturesJson, float scale, float bias, int hand) {
        this.userName = userName;
        this.gesturesJson = gesturesJson;
        this.scale = scale;
        this.bias = bias;
        this.hand = hand;
    }
}
