/*
 * Stand-in for the phone's calls: a Robolectric shadow of the telecom service
 * (android.telecom.TelecomManager, on top of Robolectric's own ShadowTelecomManager). ring() makes
 * a call ring (the phone is in a call and its state is ringing); acceptRingingCall() answers it
 * (off hook) and endCall() ends it (idle). Each answer and end is kept in events and printed
 * ("phone: call answered", "phone: call ended").
 * Register it with @Config(shadows = Calls.class).
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelecomManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@Implements(TelecomManager.class)
public class Calls extends ShadowTelecomManager {

    /** The answers and ends, from every context's telecom service. */
    public static final List<String> events = new ArrayList<>();
    /** Where each event is printed as it happens, or null. */
    public static PrintStream out;

    /** A call comes in and rings. */
    public static void ring() {
        TelecomManager telecom = RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class);
        ((ShadowTelecomManager) Shadow.extract(telecom)).setIsInCall(true);
        setState(TelephonyManager.CALL_STATE_RINGING);
    }

    public static void setState(int state) {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(state);
    }

    /**
     * Answers even with no call ringing and checks no permission, unlike Android, which answers
     * only a ringing call and needs ANSWER_PHONE_CALLS.
     */
    @Implementation
    @Override
    protected void acceptRingingCall() {
        setState(TelephonyManager.CALL_STATE_OFFHOOK);
        event("call answered");
    }

    @Implementation
    @Override
    public boolean endCall() {
        if (!isInCall()) return false;
        setIsInCall(false);
        setState(TelephonyManager.CALL_STATE_IDLE);
        event("call ended");
        return true;
    }

    public static void event(String event) {
        events.add(event);
        if (out != null) out.println("phone: " + event);
    }
}
