/*
 * Turns the import/export status broadcasts into LiveData. onReceive reads the type, state and
 * message extras and posts each one to its own lazily created MutableLiveData, which observers get
 * through the getters. A missing integer extra arrives as -1.
 */
package fi.albedor.simplejournal.importexport.intent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

public class ImportExportStateReceiver extends BroadcastReceiver {

    private MutableLiveData<Integer> type;
    private MutableLiveData<Integer> state;
    private MutableLiveData<String> message;

    public MutableLiveData<String> getMessage() {
        if (message == null) {
            message = new MutableLiveData<>();
        };
        return message;
    }

    public MutableLiveData<Integer> getState() {
        if (state == null) {
            state = new MutableLiveData<>();
        };
        return state;
    }


    public MutableLiveData<Integer> getType() {
        if (type == null) {
            type = new MutableLiveData<>();
        };
        return type;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MAETAG", "onReceive " + intent);
        int type = intent.getIntExtra("status_type", -1);
        int status = intent.getIntExtra("status_state", -1);
        String message = intent.getStringExtra("status_message");
        // postValue hands values to the main thread, so rapid broadcasts can collapse to the last
        // value, and the three holders update separately rather than as one unit.
        getType().postValue(type);
        getState().postValue(status);
        getMessage().postValue(message);
    }
}
