// Stand-in for the app's obfuscated MutableLiveData subclass: l(value) posts the value, so it may
// be called from any thread.
package androidx.lifecycle;

public class D_2<T> extends MutableLiveData<T> {
    public void l(T value) {
        postValue(value);
    }
}
