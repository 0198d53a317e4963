package mx.com.calnetia.android.ui.screens

/**
 * Maps every item to null, so no item supplies its own key.
 */
public object ClientPickerNullKey : Function1<Any?, Nothing?> {
  public override fun invoke(p1: Any?): Nothing? {
    return null
  }
}
