package androidx.lifecycle;

/**
 * MutableLiveData under the code's other names: {@code lLlIIL11Li1llL1} sets the value (main thread),
 * {@code iliLiI1iLLIL} posts it (any thread), {@code ILIIlIIllIlILLI} is the current value or {@code ilI1I1iIilII}
 * (LiveData.NOT_SET) while none was set.
 */
public class LlIIlIliLlL1IiL<T> extends MutableLiveData<T> {
    public static final Object ilI1I1iIilII = LiveData.NOT_SET;

    public volatile Object ILIIlIIllIlILLI = NOT_SET;

    public LlIIlIliLlL1IiL() {
        super();
    }

    public LlIIlIliLlL1IiL(T value) {
        super(value);
        ILIIlIIllIlILLI = value;
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
        ILIIlIIllIlILLI = value;
    }

    public void lLlIIL11Li1llL1(T value) {
        setValue(value);
    }

    public void iliLiI1iLLIL(T value) {
        postValue(value);
    }
}
