// Stand-in for the app's obfuscated MutableLiveData subclass: l(value) may be called from any
// thread; on the main thread the value is set at once, elsewhere it is posted to the main thread.
package androidx.lifecycle;

import android.os.Looper;

public class D_2<T> extends MutableLiveData<T> {
    public void l(T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setValue(value);
        } else {
            postValue(value);
        }
    }
}
