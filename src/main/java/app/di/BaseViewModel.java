package app.di;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.util.DefaultDispatcherProvider;
import app.util.DispatcherProvider;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the screens' view models: the dispatchers their coroutines run on, one error stream
 * and one loading flag for the screen to observe, and the Rx subscriptions cleared with the model.
 */
public abstract class BaseViewModel extends ViewModel {
    protected final CompositeDisposable disposables = new CompositeDisposable();
    private final MutableLiveData<ErrorInfo> errorEvents = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loadingEvents = new MutableLiveData<>(false);
    private DispatcherProvider dispatcherProvider = new DefaultDispatcherProvider();

    public DispatcherProvider getDispatcherProvider() { return dispatcherProvider; }

    public MutableLiveData<ErrorInfo> getErrorInfo() { return errorEvents; }
    public MutableLiveData<ErrorInfo> getErrors() { return errorEvents; }
    public MutableLiveData<ErrorInfo> errorState() { return errorEvents; }
    public MutableLiveData<Boolean> loadingState() { return loadingEvents; }

    @Override
    protected void onCleared() {
        disposables.clear();
        super.onCleared();
    }
}
