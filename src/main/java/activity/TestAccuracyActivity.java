/*
 * Shows a screen where the user picks a hand, a single gesture or all gestures, and a test length,
 * then starts a gesture test in TestGesturesAccuracyActivity. Accuracy comes from the current
 * user's stored test results. refreshAccuracy fills one gesture-to-percent map per hand,
 * averageAccuracy reduces each map to one hand figure, and showHandAccuracy with formatAccuracy
 * turns the chosen hand's map into text. The fields selectedHand, selectedGesture and testLength
 * are set by the click handlers and checked by onStartClicked. A long press on the user spinner
 * can clear the current user's results, and onExportClicked writes every stored result to a CSV
 * file.
 */
package activity;

import RenvoRia.GestureType;
import RenvoRia.HandType;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import app.core.MessageDialog;
import app.core.TestResultEntity;
import app.core.UserEntity;
import app.galsafen.AppConstants;
import app.ui.handlers.SubActivity;
import app.ui.handlers.TestAccuracyUserSpinnerListener;
import app.user.CalibrationStore;
import app.user.TestResultStore;
import app.user.UserManager;

import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import localDatabase.AppDatabase;

public class TestAccuracyActivity extends SubActivity {
    /**
     * Starts from the hand saved in CalibrationStore, and each hand click writes it back, so the
     * screen reopens on the last chosen hand.
     */
    public HandType selectedHand;
    /**
     * Stays 0 until a duration is chosen, and onStartClicked refuses to start while it is not
     * positive.
     */
    public int testLength;
    /**
     * Null means no gesture is chosen. GestureType.None means all gestures and is sent to the test
     * screen as "ALL_GESTURES". Pressing the selected button again sets it back to null.
     */
    public GestureType selectedGesture;
    /**
     * The gestures averaged into a hand's accuracy. averageAccuracy divides by this length, which
     * is 3.
     */
    public GestureType gestureTypes[] = new GestureType[]{GestureType.Thumb, GestureType.Index, GestureType.Tap};
    /**
     * Each map holds a percentage from 0 to 100 per gesture, or -1 when that gesture has no stored
     * results for the hand.
     */
    public HashMap<GestureType, Float> leftHandResults, rightHandResults;
    /**
     * Blocks a second back press from starting MainActivity again before this screen is gone.
     * onResume clears it.
     */
    public boolean navigatingAway = false;
    /**
     * -1 means the hand has no complete figure, because at least one gesture in gestureTypes has
     * no results.
     */
    public float leftHandAccuracy = -1, rightHandAccuracy = -1;
    public Context context;
    public Spinner userSpinner;
    public String currentUserName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_accuracy);
        context = this;

        leftHandResults = new HashMap<>();
        rightHandResults = new HashMap<>();
        // The hand comes from calibration, so refreshAccuracy can re-select it through the
        // matching click handler.
        selectedHand = CalibrationStore.getInstance(this).currentHand;
        currentUserName = UserManager.getInstance(this).getCurrentUser().userName;

        userSpinner = findViewById(R.id.spinner_users);
        List<UserEntity> users = AppDatabase.getInstance(context).getUserDao().getAllUsers();
        if (!users.isEmpty()) {
            userSpinner.setVisibility(View.VISIBLE);
            // names is built index by index from users, so spinner position i refers to
            // users.get(i), the same list handed to the listener.
            String [] names = new String [users.size()];
            for (int i=0; i<users.size(); i++) {
                names[i] = users.get(i).userName;
            }
            ArrayAdapter<String> adapterUsers = new ArrayAdapter<>(context, R.layout.test_activity_user_item, names);
            adapterUsers.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            userSpinner.setAdapter(adapterUsers);
            userSpinner.setOnItemSelectedListener(new TestAccuracyUserSpinnerListener(this, users));

            UserEntity current = UserManager.getInstance(context).getCurrentUser();
            Log.d("GalsafenFragment", "initUsersSpinner: currentUser  " + current.userName + ":" + current.userName);
            // indexOf gives -1 when the current user's name is not among the stored users.
            int userIndex = Arrays.asList(names).indexOf(current.userName);
            userSpinner.setSelection(userIndex);
        } else {
            userSpinner.setVisibility(View.INVISIBLE);
        }
        // A long press offers to delete every stored test result of whichever user is current.
        userSpinner.setOnLongClickListener(v -> {
            UserEntity clickedUser = UserManager.getInstance(context).getCurrentUser();
            MessageDialog dialog = new MessageDialog((Activity)context, "Do you want to clear all test results\nfor user: " + clickedUser.userName, "NO", "YES");
            dialog.show();

            dialog.cancelButton.setOnClickListener(v1 -> {
                dialog.dismiss();
            });
            dialog.confirmButton.setOnClickListener(v2 -> {
                // The current user is read again when YES is pressed rather than taken from the
                // long press. If it is null, nothing is deleted and the dialog stays open.
                UserEntity user = UserManager.getInstance(context).getCurrentUser();
                if (user != null) {
                    TestResultStore.getInstance(context).deleteUserTestResults(user.userName);

                    // refresh accuracy
                    refreshAccuracy();
                    dialog.dismiss();
                }
            });
            // These window settings give a transparent background behind the dialog content, a
            // 0.75 dim behind the dialog, and full screen width with content height.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
            wlp.dimAmount = 0.75f;
            dialog.getWindow().setAttributes(wlp);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // Returning false leaves the long click unconsumed.
            return false;
        });
        // Runs after the views are bound, since it writes into the accuracy text views and the
        // hand images.
        refreshAccuracy();
    }

    /**
     * Returns -1 as soon as any gesture in gestureTypes has a negative value. Otherwise it returns
     * the plain mean, so 80, 90 and 100 give 270 / 3 = 90. It reads each entry unboxed, so it
     * relies on refreshAccuracy having stored a value for every gesture in gestureTypes.
     */
    public final float averageAccuracy(HashMap<GestureType, Float> data) {
        float result = 0;
        for (GestureType g : gestureTypes) {
            if (data.get(g) < 0)
                return -1;
            else
                result += data.get(g);
        }
        return result / gestureTypes.length;
    }

    /**
     * For each hand and each gesture except None, it loads the current user's results and counts
     * those whose result gesture equals the expected one. Accuracy is count / total * 100, so 7
     * matches out of 8 gives 87.5. The per-hand averages and labels are then redrawn from these
     * values.
     */
    public final void refreshAccuracy() {
        String userName = UserManager.getInstance(context).getCurrentUser().userName;
        for (HandType h : HandType.values()) {
            for (GestureType g : GestureType.values()) {
                // None stands for "all gestures" in the selection, not for a tested gesture, so it
                // gets no accuracy entry.
                if (!g.name().equals(GestureType.None.name())) {
                    List<TestResultEntity> testResults = TestResultStore.getInstance(this).loadTestResults(userName, h.name(), g.name());
                    int count = 0;
                    for (TestResultEntity test : testResults) {
                        if (test.resultGesture.equals(test.expectedGesture))
                            count++;
                    }
                    // With no stored results the value stays -1, which averageAccuracy and the
                    // labels treat as "no data".
                    float accuracy = -1;
                    if (testResults.size() > 0)
                        accuracy = ((float) count / testResults.size()) * 100;
                    if (h == HandType.Left)
                        leftHandResults.put(g, accuracy);
                    else
                        rightHandResults.put(g, accuracy);
                }
            }

        }
        leftHandAccuracy = averageAccuracy(leftHandResults);
        rightHandAccuracy = averageAccuracy(rightHandResults);
        showHandAccuracy(selectedHand);
        // A hand with no complete data shows an empty label instead of a number.
        if (leftHandAccuracy > -1)
            ((TextView) findViewById(R.id.txtLeftHand)).setText(String.format("%.1f", leftHandAccuracy) + "%");
        else
            ((TextView) findViewById(R.id.txtLeftHand)).setText("");
        if (rightHandAccuracy > -1)
            ((TextView) findViewById(R.id.txtRightHand)).setText(String.format("%.1f", rightHandAccuracy) + "%");
        else
            ((TextView) findViewById(R.id.txtRightHand)).setText("");
        // Calling the click handler with a null view redraws the hand images, shows that hand's
        // gesture figures again and saves the hand to CalibrationStore.
        if (selectedHand == HandType.Left) {
            onLeftHandClicked(null);
        } else {
            onRightHandClicked(null);
        }
    }

    /**
     * Every gesture handler calls this first, so at most one gesture icon is drawn in its blue
     * form.
     */
    public final void resetGestureIcons() {
        ((ImageView) findViewById(R.id.btnAllGestures)).setImageResource(R.drawable.ic_all_gestures_add);
        ((ImageView) findViewById(R.id.btnMidTap)).setImageResource(R.drawable.ic_midtap_add);
        ((ImageView) findViewById(R.id.btnIndex)).setImageResource(R.drawable.ic_index_add);
        ((ImageView) findViewById(R.id.btnThumb)).setImageResource(R.drawable.ic_thumb_add);
    }

    /**
     * Puts all four duration buttons back to the unselected colour and border, before the handler
     * highlights the one pressed.
     */
    public final void resetDurationButtons() {
        ((TextView) findViewById(R.id.btnCustom)).setTextColor(ResourcesCompat.getColor(getResources(), R.color.notSelected, null));
        findViewById(R.id.btnCustom).setBackground(getDrawable(R.drawable.test_button_border));
        ((TextView) findViewById(R.id.btn20)).setTextColor(ResourcesCompat.getColor(getResources(), R.color.notSelected, null));
        findViewById(R.id.btn20).setBackground(getDrawable(R.drawable.test_button_border));
        ((TextView) findViewById(R.id.btn50)).setTextColor(ResourcesCompat.getColor(getResources(), R.color.notSelected, null));
        findViewById(R.id.btn50).setBackground(getDrawable(R.drawable.test_button_border));
        ((TextView) findViewById(R.id.btn100)).setTextColor(ResourcesCompat.getColor(getResources(), R.color.notSelected, null));
        findViewById(R.id.btn100).setBackground(getDrawable(R.drawable.test_button_border));
    }

    public void on100Clicked(View view) {
        resetDurationButtons();
        testLength = 100;
        ((TextView) findViewById(R.id.btn100)).setTextColor(ResourcesCompat.getColor(getResources(), R.color.galsafen, null));
        findViewById(R.id.btn100).setBackground(getDrawable(R.drawable.test_selected_border));
    }

    public void on20Clicked(View view) {
        // The order here differs from on100Clicked, but resetDurationButtons only restyles views
        // and does not touch testLength, so the result is the same.
        testLength = 20;
        resetDurationButtons();
        ((TextView) findViewById(R.id.btn20)).setTextColor(ResourcesCompat.getColor(getResources(), R.color.galsafen, null));
        findViewById(R.id.btn20).setBackground(getDrawable(R.drawable.test_selected_border));
    }

    public void on50Clicked(View view) {
        testLength = 50;
        resetDurationButtons();
        ((TextView) findViewById(R.id.btn50)).setTextColor(ResourcesCompat.getColor(getResources(), R.color.galsafen, null));
        findViewById(R.id.btn50).setBackground(getDrawable(R.drawable.test_selected_border));
    }

    /**
     * Works like the single-gesture toggles, but selects None, which means all gestures.
     */
    public void onAllGesturesClicked(View view) {
        resetGestureIcons();
        if (selectedGesture == GestureType.None) {
            selectedGesture = null;
        } else {
            selectedGesture = GestureType.None;
            ((ImageView) findViewById(R.id.btnAllGestures)).setImageResource(R.drawable.ic_all_gestures_add_blue);
        }
    }

    @Override
    public void onBackPressed() {
        // Returns to MainActivity with FROM_ACTIVITY set to AddActivity's simple name, then
        // finishes this screen.
        if (!navigatingAway) {
            navigatingAway = true;

            Intent intent = new Intent(TestAccuracyActivity.this, MainActivity.class);
            intent.putExtra("FROM_ACTIVITY", AddActivity.class.getSimpleName());
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        navigatingAway = false;
    }

    public void onCustomClicked(View view) {
        try {
            // Reads the test length from the clicked view's own text. If parsing throws, the catch
            // sets 20 and skips the highlight and the warnings.
            testLength = Integer.parseInt(String.valueOf(((TextView) view).getText()));
            resetDurationButtons();
            ((TextView) findViewById(R.id.btnCustom)).setTextColor(ResourcesCompat.getColor(getResources(), R.color.galsafen, null));
            findViewById(R.id.btnCustom).setBackground(getDrawable(R.drawable.test_selected_border));

            String errMsg = null;
            // The checks run in the order hand, gesture, length, so only the first missing choice
            // is reported. A zero length can come only from the text "0".
            if (selectedHand == null) {
                errMsg = "select the hand you want to to test gestures for";
            } else if (selectedGesture == null) {
                errMsg = "select the gesture you want to test";
            } else if (testLength == 0) {
                errMsg = "select the number of gestures you want to test";
            }
            if (errMsg != null) {
                Toast toast = Toast.makeText(context, errMsg, Toast.LENGTH_SHORT);
                toast.show();
            }
        } catch (Exception e) {
            testLength = 20;
        }
    }

    /**
     * Writes every stored test result, for all users, into a CSV file in the app's galsafen
     * directory. When there are no results, only a toast is shown.
     */
    public void onExportClicked(View view) {
        // Loads the results of every user, not only the current one.
        List<TestResultEntity> results = TestResultStore.getInstance(this).loadTestResults();
        try {
            if (results.size() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                File directory = new File(AppConstants.galsafenDirectory);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String dateTime = "";
                // The date parts are read from the formatter's calendar rather than from a new
                // Calendar instance. Calendar.MONTH counts from 0, so 1 is added: January appears as
                // 1 in the file name.
                Calendar cal = sdf.getCalendar();
                dateTime += cal.get(Calendar.DAY_OF_MONTH) + "_";
                dateTime += (cal.get(Calendar.MONTH) + 1) + "_";
                dateTime += cal.get(Calendar.YEAR) + "_";
                dateTime += cal.get(Calendar.HOUR_OF_DAY) + "_";
                dateTime += cal.get(Calendar.MINUTE) + "_";
                dateTime += cal.get(Calendar.SECOND);
                // The path is built by simple concatenation, so AppConstants.galsafenDirectory must
                // end with a separator.
                File csvFile = new File(AppConstants.galsafenDirectory + "TEST_RESULTS(" + dateTime + ").csv");
                // PrintWriter throws FileNotFoundException when the file cannot be created. The
                // catch below handles it and shows the failure toast.
                PrintWriter csvWriter = new PrintWriter(csvFile);

                StringBuilder sb = new StringBuilder();
                // The five header columns are in the same order as each row written in the loop
                // below.
                String titles = "";
                titles += "test id,";
                titles += "user name,";
                titles += "tested hand,";
                titles += "expected gesture,";
                titles += "result gesture";
                titles += '\n';
                sb.append(titles);

                for (TestResultEntity result: results) {
                    sb.append(result.id + ",");
                    // Each row looks up the user again by the stored name. A result whose user no
                    // longer exists (deleted since) keeps the stored name.
                    UserEntity user = AppDatabase.getInstance(TestResultStore.getInstance(this).context).getUserDao().findUser(result.userName);
                    // The name column comes from the users table when the user is found, and from
                    // the stored result otherwise.
                    String userName = user != null ? user.userName : result.userName;
                    sb.append(userName + ",");
                    sb.append(result.testedHand + ",");
                    sb.append(result.expectedGesture + ",");
                    sb.append(result.resultGesture);
                    sb.append('\n');
                }
                csvWriter.write(sb.toString());
                csvWriter.close();
                Toast toast = Toast.makeText(context, "Exported to galsafen directory in storage", Toast.LENGTH_SHORT);
                toast.show();
                return;
            } else {
                Toast toast = Toast.makeText(context, "No tests results to export", Toast.LENGTH_SHORT);
                toast.show();
            }
        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
            Toast.makeText(context, "Couldn't export test results to storage", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pressing Index while it is selected clears the selection. Otherwise Index alone is
     * highlighted in blue.
     */
    public void onIndexClicked(View view) {
        resetGestureIcons();
        if (selectedGesture == GestureType.Index) {
            selectedGesture = null;
        } else {
            selectedGesture = GestureType.Index;
            ((ImageView) findViewById(R.id.btnIndex)).setImageResource(R.drawable.ic_index_add_blue);
        }
    }

    /**
     * Also called from refreshAccuracy with a null view. It never uses the view, so that call is
     * allowed.
     */
    public void onLeftHandClicked(View view) {
        selectedHand = HandType.Left;
        ((ImageView) findViewById(R.id.imgRightHand)).setImageResource(R.drawable.right_hand_grey_1);
        ((ImageView) findViewById(R.id.imgLeftHand)).setImageResource(R.drawable.left_hand_blue_1);
        showHandAccuracy(selectedHand);
        // Saving the hand here lets onCreate restore it the next time the screen opens.
        CalibrationStore.getInstance(this).setCurrentHand(selectedHand);
    }

    /**
     * Works the same way as onIndexClicked, for the Tap gesture.
     */
    public void onMidTapClicked(View view) {
        resetGestureIcons();
        if (selectedGesture == GestureType.Tap) {
            selectedGesture = null;
        } else {
            selectedGesture = GestureType.Tap;
            ((ImageView) findViewById(R.id.btnMidTap)).setImageResource(R.drawable.ic_midtap_add_blue);
        }
    }

    /**
     * Mirror of onLeftHandClicked, with grey and blue swapped between the two hand images.
     */
    public void onRightHandClicked(View view) {
        selectedHand = HandType.Right;
        ((ImageView) findViewById(R.id.imgLeftHand)).setImageResource(R.drawable.left_hand_grey_1);
        ((ImageView) findViewById(R.id.imgRightHand)).setImageResource(R.drawable.right_hand_blue_1);
        showHandAccuracy(selectedHand);
        CalibrationStore.getInstance(this).setCurrentHand(selectedHand);
    }

    /**
     * Starts a test only when a device is connected, a hand and a gesture are chosen, and
     * testLength is positive. It then finishes this screen.
     */
    public void onStartClicked(View view) {
        if (GalsafenInspire.instance.deviceManager.getCurrentGalsafen() != null) {
            if (selectedHand != null && selectedGesture != null && testLength > 0) {
                Intent intent = new Intent(TestAccuracyActivity.this, TestGesturesAccuracyActivity.class);
                // The test screen gets gesture names as strings, and the all-gestures choice is
                // sent as "ALL_GESTURES".
                String gestureType = selectedGesture == GestureType.None ? "ALL_GESTURES" : selectedGesture.name();
                intent.putExtra("testedHand", selectedHand.name());
                intent.putExtra("gesture", gestureType);
                intent.putExtra("testLength", testLength);

                startActivity(intent);
                finish();
            } else {
                // When several choices are missing, only the first of hand, gesture, length is
                // reported.
                if (selectedHand == null) {
                    Toast.makeText(this, "select the hand you want to test", Toast.LENGTH_SHORT).show();
                } else if (selectedGesture == null) {
                    Toast.makeText(this, "select the gesture type you would like to test", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "select test length", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(this, "connect your galsafen device first", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works the same way as onIndexClicked, for the Thumb gesture.
     */
    public void onThumbClicked(View view) {
        resetGestureIcons();
        if (selectedGesture == GestureType.Thumb) {
            selectedGesture = null;
        } else {
            selectedGesture = GestureType.Thumb;
            ((ImageView) findViewById(R.id.btnThumb)).setImageResource(R.drawable.ic_thumb_add_blue);
        }
    }

    /**
     * Any hand that is not Left reads the right-hand map, including a null hand.
     */
    public final void showHandAccuracy(HandType hand) {
        HashMap<GestureType, Float> handResults;
        if (hand == HandType.Left)
            handResults = leftHandResults;
        else
            handResults = rightHandResults;
        ((TextView) findViewById(R.id.txtMidTap)).setText(formatAccuracy(GestureType.Tap, handResults));
        ((TextView) findViewById(R.id.txtIndex)).setText(formatAccuracy(GestureType.Index, handResults));
        ((TextView) findViewById(R.id.txtThumb)).setText(formatAccuracy(GestureType.Thumb, handResults));
    }

    /**
     * Returns an empty string when the gesture has no entry or is -1. Otherwise it gives one
     * decimal and a percent sign, so 87.5 becomes "87.5%". The number is formatted in the default
     * locale, so the decimal separator may differ.
     */
    public final String formatAccuracy(GestureType gesture, HashMap<GestureType, Float> handResults) {
        if (handResults.get(gesture) != null && handResults.get(gesture) > -1)
            return String.format("%.1f", handResults.get(gesture)) + "%";
        return "";
    }
}
