package top.shoppinglist.shared;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;

import java.time.Duration;

import org.robolectric.shadows.ShadowDialog;

/**
 * Shared test set-up: the in-process database, the signed-in user and the posted notifications
 * live as long as the test process, so each test starts from empty ones.
 */
public class TestData {

    /**
     * Clears data, sign-in and posted notifications first, then runs the queued work, so the next
     * test starts from an idle looper.
     */
    public static void reset() {
        root().removeValue();
        FirebaseAuth.getInstance().signOut();
        OneSignal.getPostedNotifications().clear();
        idle();
    }

    public static DatabaseReference root() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Runs the tasks due now on the main looper without moving its clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward by ms and runs whatever falls due, so delayed sends fire.
     */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The dialog shown last. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Reads the value at the query once, as the app's single-value reads do. */
    public static DataSnapshot read(Query query) {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals.
        final DataSnapshot[] result = new DataSnapshot[1];
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        // Null if the read was cancelled or its callback had not run when the looper went idle.
        return result[0];
    }
}
