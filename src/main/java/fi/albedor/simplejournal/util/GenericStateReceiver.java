package fi.albedor.simplejournal.util;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.crypto2.DatedMessage;
import fi.albedor.simplejournal.JournalApplication;

/**
 * Holds the latest status message of one background job as LiveData. setState may be called
 * from any thread, so the value is posted to the main thread.
 */
public class GenericStateReceiver {

    private final MutableLiveData<DatedMessage> state = new MutableLiveData<>();

    public static GenericStateReceiver register(JournalApplication application, String prefix) {
        return new GenericStateReceiver();
    }

    public LiveData<DatedMessage> getState() {
        return state;
    }

    public void setState(DatedMessage message) {
        state.postValue(message);
    }
}
