/*
 * Holds the calibration state for one Galsafen instance: a map from gesture to its list of
 * embeddings, plus the proportional scale and bias. Embeddings arrive through
 * onEmbeddingReadyConfigure and per-sample results through onCalibrationReadyConfigure, which
 * counts progress and forwards to the registered listener. calibrateGesture resets that count and
 * the gesture's list. Tables are pushed to Galsafen as flattened float arrays keyed by gesture
 * ordinal. saveCalibration and loadCalibration write and read a JSON file per user and hand. Both
 * set the modification time of the file and its folder, and loadLastCalibration relies on those
 * times to pick the most recent file.
 */
package RenvoRia;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonIOException;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-gesture calibration embeddings and the proportional scale and bias, pushes them to
 * Galsafen, and saves or loads them as JSON per user and hand.
 */
public class Calibration {

    /**
     * Galsafen reports quality as an index, which maps in this order: 0 Good, 1 Bad, 2 NoWindow.
     */
    public enum Quality {Good, Bad, NoWindow,}

    /**
     * A gesture wider than this is reported as Bad, whatever quality the device gave.
     */
    public static final float MAX_WIDTH = 0.6f;
    public static final int MAX_PROGRESS_DEFAULT = 15;
    /**
     * Each embedding contributes only its first three floats when flattened.
     */
    public final int VECTOR_SIZE = 3;
    /**
     * loadLastCalibration scans this folder. Load and save build the same path themselves and add
     * userName/handType.json.
     */
    public static final String USERS_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Galsafen/Users/";
    /**
     * Only Tap, Index and Thumb get lists. A lookup for None or DoubleTap returns null.
     */
    public HashMap<GestureType, ArrayList<float[]>> mGesturesCalibration;
    public Galsafen mGalsafen;
    public OnCalibrationReady mOnCalibrationReady;
    /**
     * Counts onCalibrationReadyConfigure calls since the last calibrateGesture and goes down on
     * deleteLastGesture.
     */
    public int mProgress = 0;
    public int mMaxProgress = MAX_PROGRESS_DEFAULT;
    /**
     * The constructor overwrites both values with the ones read from Galsafen.
     */
    public float mScale = -0.3f;
    public float mBias = 2.5f;

    public GestureType mCurrentGesture;
    public Context mContext;

    public Calibration(Context context, Galsafen galsafenBleResource) {
        mContext = context;
        mGalsafen = galsafenBleResource;
        this.initCalibrationTable();
        this.initProportionalScaleBias();
    }

    /**
     * Flattens the gesture's list row by row. For example, embeddings [a,b,c] and [d,e,f] become
     * [a,b,c,d,e,f]. An embedding shorter than three floats throws, and a gesture without a list
     * throws a NullPointerException.
     */
    private float[] flatVectors(GestureType gestureType) {
        ArrayList<float[]> vectorList = mGesturesCalibration.get(gestureType);
        float[] flattenedArray = new float[vectorList.size() * VECTOR_SIZE];
        for (int i = 0; i < vectorList.size(); i++) {
            for (int j = 0; j < VECTOR_SIZE; j++) {
                flattenedArray[i * VECTOR_SIZE + j] = vectorList.get(i)[j];
            }
        }
        return flattenedArray;
    }

    /**
     * The TypeToken keeps the generic key and value types, so Gson reads the enum keys by name and
     * each value as a list of float arrays.
     */
    private HashMap<GestureType, ArrayList<float[]>> parseCalibrationMap(String jsonString) {
        Gson converter = new Gson();
        return converter
                .fromJson(jsonString, new TypeToken<HashMap<GestureType, ArrayList<float[]>>>() {
                }.getType());
    }

    /**
     * Sends the gesture ordinal and the flattened vectors, and returns the float Galsafen gives
     * back.
     */
    private float setCalibration(GestureType gestureType) {
        return mGalsafen.setCalibration(gestureType.ordinal(), flatVectors(gestureType));
    }

    /**
     * Replaces the whole map and then pushes Tap, Index and Thumb in that order before marking
     * calibration ready. JSON that lacks one of the three gives a null list for it and fails in
     * flatVectors.
     */
    private void setJsonCalibrationTable(String jsonString) {
        mGesturesCalibration = parseCalibrationMap(jsonString);
        setCalibration(GestureType.Tap);
        setCalibration(GestureType.Index);
        setCalibration(GestureType.Thumb);
        setIsCalibrationReady(true);
    }

    private void setScaleBias(float scale, float bias) {
        mScale = scale;
        mBias = bias;
        mGalsafen.setProportionalCalibration(mScale, mBias);
    }

    /**
     * Clears the gesture's old embeddings so new ones fill an empty list. None is skipped because
     * it has no list. Galsafen is then told which gesture to calibrate.
     */
    public void calibrateGesture(GestureType gestureType) {
        mProgress = 0;
        if (gestureType != GestureType.None) {
            mGesturesCalibration.get(gestureType).clear();
        }
        mCurrentGesture = gestureType;
        mGalsafen.calibrateGesture(gestureType.ordinal());
    }

    public void deleteLastGesture() {
        // Undoes nothing unless progress is nonzero and a listener is set. Progress is still
        // decremented when the list is already empty.
        if ((mProgress != 0) && (mOnCalibrationReady != null)) {
            mProgress--;
            ArrayList<float[]> gestureTable = mGesturesCalibration.get(mCurrentGesture);
            if (!gestureTable.isEmpty()) {
                gestureTable.remove(gestureTable.size() - 1);
            }
        }
    }

    public float getBias() {
        return mBias;
    }

    /**
     * Serializes the map using its runtime HashMap class. A null map yields the JSON text null.
     */
    public String getJsonGesturesCalibration() {
        String jsonObject;
        Gson converter = new Gson();
        if (mGesturesCalibration == null) {
            JsonNull jsonNullValue = JsonNull.INSTANCE;
            StringWriter stringWriter = new StringWriter();
            try {
                converter.toJson(jsonNullValue, converter.newJsonWriter(stringWriter));
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
            jsonObject = stringWriter.toString();
        } else {
            Class<?> classOfSrc = mGesturesCalibration.getClass();
            StringWriter stringWriter = new StringWriter();
            try {
                converter.toJson(mGesturesCalibration, classOfSrc, converter.newJsonWriter(stringWriter));
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
            jsonObject = stringWriter.toString();
        }
        return jsonObject;
    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    public int getProgress() {
        return mProgress;
    }

    public float getScale() {
        return mScale;
    }

    /**
     * The table goes first, which pushes all three gestures and marks them ready; scale and bias
     * follow.
     */
    public void initCalibration(String calibrationStringJsonTable, float scale, float bias) {
        setJsonCalibrationTable(calibrationStringJsonTable);
        setScaleBias(scale, bias);
    }

    public void initCalibrationTable() {
        mGesturesCalibration = new HashMap<>();
        mGesturesCalibration.put(GestureType.Tap, new ArrayList<>());
        mGesturesCalibration.put(GestureType.Index, new ArrayList<>());
        mGesturesCalibration.put(GestureType.Thumb, new ArrayList<>());
    }

    /**
     * Reads Galsafen's current scale and bias into the fields, then sets Galsafen to -0.3 and 2.5
     * without updating the fields.
     */
    public void initProportionalScaleBias() {
        updateProportionalCalibration();
        mGalsafen.setProportionalCalibration(-0.3f, 2.5f);
    }

    /**
     * Any handType other than "right" maps to HandType.Left. A missing file returns false without
     * a message. A JSON error shows a toast and an IO error is only logged; both return false. The
     * method returns true only after the table, scale, bias and hand have all been pushed.
     */
    public boolean loadCalibration(String userName, String handType) {
        boolean shouldLoad = false;
        String path = Environment.getExternalStorageDirectory() + "/Galsafen/Users/" + userName + "/" + handType + ".json";
        File calibrationFile = new File(path);
        HandType currentHand = HandType.Left;
        if (handType.equals("right")) {
            currentHand = HandType.Right;
        }
        if (calibrationFile.exists()) {
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(calibrationFile));
                String line;
                // Lines are joined without line breaks, which does not change the meaning of the
                // JSON.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                Log.d("loadCalibration", "for " + userName + "," + handType + " hand");
                try {
                    JSONObject jsonObjectReceived = new JSONObject(text.toString());
                    setJsonCalibrationTable(jsonObjectReceived.getString("Gestures"));
                    setScaleBias((float) jsonObjectReceived.getDouble("Scale"), (float) jsonObjectReceived.getDouble("Bias"));
                    setHand(currentHand);
                    // Touching the file and its user folder makes this the newest pair, so
                    // loadLastCalibration picks it next time.
                    long lastModifiedTime = Calendar.getInstance().getTimeInMillis();
                    calibrationFile.setLastModified(lastModifiedTime);
                    calibrationFile.getParentFile().setLastModified(lastModifiedTime);
                    Log.d("last modified folder", calibrationFile.getParentFile().getName() + " , time in millis: " + lastModifiedTime);
                    Log.d("last modified file", calibrationFile.getName() + " , time in millis: " + lastModifiedTime);
                    shouldLoad = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Couldn't load calibration from storage", Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                Log.d("load calibration failed", "for " + userName + "," + handType + " hand");
            }
        }
        return shouldLoad;
    }

    /**
     * Picks the most recently modified entry in the users folder, then the newest file inside it.
     * Only left.json or right.json is accepted, and the method returns [user, hand] only when
     * loading succeeds. If the folder is missing, the name does not match or the load fails, it
     * returns null.
     */
    public String[] loadLastCalibration() {
        String[] userNameCalibrationHand = null;
        File userFolder = new File(USERS_FOLDER_PATH);
        if (userFolder.exists()) {
            File[] usersFiles = userFolder.listFiles();
            File lastUser = null;
            for (File file : usersFiles) {
                // A strict greater-than keeps the first entry found on a tie, and listFiles gives
                // no fixed order.
                if (lastUser == null || file.lastModified() > lastUser.lastModified())
                    lastUser = file;
            }
            if (lastUser != null) {
                String handType = null;
                File[] userCalibrationsFiles = lastUser.listFiles();
                File lastCalibration = null;
                for (File file : userCalibrationsFiles) {
                    if (lastCalibration == null || file.lastModified() > lastCalibration.lastModified())
                        lastCalibration = file;
                }
                if (lastCalibration != null) {
                    String calibrationName = lastCalibration.getName();
                    if (calibrationName.equals("left.json"))
                        handType = "left";
                    else if (calibrationName.equals("right.json"))
                        handType = "right";
                    if (handType != null) {
                        // The toast and the returned array appear only if loadCalibration succeeds.
                        if (!loadCalibration(lastUser.getName(), handType)) return null;
                        Toast.makeText(mContext, "loaded calibration of : " + lastUser.getName() + " - " + handType + " hand", Toast.LENGTH_LONG).show();
                        userNameCalibrationHand = new String[2];
                        userNameCalibrationHand[0] = lastUser.getName();
                        userNameCalibrationHand[1] = handType;
                    } else {
                        Log.d("loadLastClaibration", "init calibration failed - there is no calibration file for user " + lastUser.getName());
                        Toast.makeText(mContext, "calibration name must be 'left.json/right.json", Toast.LENGTH_LONG).show();
                    }
                } else return null;
            } else return null;
        }
        return userNameCalibrationHand;
    }

    // region Events

    public void onCalibrationReadyConfigure(int gesture, float[] calibrationVectors, int quality, float gestureWidth, float maxProportional, float minProportional) {
        if (mOnCalibrationReady != null) {
            // Progress counts every callback, including ones marked Bad.
            mProgress++;
            // For example, a width of 0.7 is reported as Bad even if the device said Good, while
            // exactly 0.6 keeps the device's quality.
            if (gestureWidth <= MAX_WIDTH) {
                mOnCalibrationReady.run(GestureType.values()[gesture], calibrationVectors, Quality.values()[quality], gestureWidth, maxProportional, minProportional);
            } else {
                mOnCalibrationReady.run(GestureType.values()[gesture], calibrationVectors, Quality.Bad, gestureWidth, maxProportional, minProportional);
            }
        }
    }

    public void onEmbeddingReadyConfigure(GestureType gestureType, float[] embedding) {
        // Appends without touching progress. For None or DoubleTap the list is null and this
        // throws.
        mGesturesCalibration.get(gestureType).add(embedding);
    }

    public void saveCalibration(String userName, String handType) {
        String jsonCalibrationString = getJsonGesturesCalibration();
        String path = Environment.getExternalStorageDirectory() + "/Galsafen/Users/" + userName + "/" + handType + ".json";
        File calibrationFile = new File(path);
        try {
            // Creates the user folder if needed before the stream opens the file.
            calibrationFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(calibrationFile);
            try {
                JSONObject jsonObjectToSave = new JSONObject();
                // Stores the gestures as a JSON string value rather than a nested object, which
                // matches getString in loadCalibration.
                jsonObjectToSave.put("Gestures", jsonCalibrationString);
                jsonObjectToSave.put("Scale", mScale);
                jsonObjectToSave.put("Bias", mBias);
                String jsonString = jsonObjectToSave.toString();
                // getBytes uses the platform default charset.
                fos.write(jsonString.getBytes());
                fos.close();
                Log.d("saveCalibration", "for " + userName + "," + handType + " hand");
                // Sets the same modification time as loadCalibration, so a freshly saved file
                // counts as the latest.
                long lastModifiedTime = Calendar.getInstance().getTimeInMillis();
                calibrationFile.setLastModified(lastModifiedTime);
                calibrationFile.getParentFile().setLastModified(lastModifiedTime);
                Log.d("last modified folder", calibrationFile.getParentFile().getName() + " , time in millis: " + lastModifiedTime);
                Log.d("last modified file", calibrationFile.getName() + " , time in millis: " + lastModifiedTime);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(mContext, "Couldn't save calibration in storage", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + calibrationFile, e);
        }
    }

    public void setFingertipPressureCalibrationMode(FingertipPressureCalibrationMode mode) {
        mGalsafen.setProportionalCalibrationMode(mode.ordinal());
    }

    public void setHand(HandType handType) {
        mGalsafen.setHand(handType.ordinal());
    }

    public void setIsCalibrationReady(boolean isCalibrationReady) {
        mGalsafen.setIsCalibrationReady(isCalibrationReady);
    }

    public void setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
    }

    public void setOnCalibrationReady(OnCalibrationReady callBackFunction) {
        // A null callback keeps the previous listener but tells Galsafen to stop sending this
        // callback.
        if (callBackFunction != null) {
            mOnCalibrationReady = callBackFunction;
        }
        // Galsafen identifies the callback by the ordinal of the FunctionType value.
        mGalsafen.setCallBack(FunctionType.OnCalibrationReady.ordinal(), callBackFunction != null);
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
    }

    // endregion

    public float updateCalibration(GestureType gestureType) {
        return setCalibration(gestureType);
    }

    public void updateProportionalCalibration() {
        // Expects an array whose first element is the scale and second is the bias.
        float[] scaleBiasArray = mGalsafen.getProportionalCalibration();
        mScale = scaleBiasArray[0];
        mBias = scaleBiasArray[1];
    }

    //region Delegates

    public interface OnCalibrationReady {
        /**
         * The last two arguments receive maxProportional and minProportional from
         * onCalibrationReadyConfigure.
         */
        void run(GestureType gestureType, float[] embeddingResult, Quality quality, float gestureWidth, float doubleShape, float distance);
    }

    //endregion
}
