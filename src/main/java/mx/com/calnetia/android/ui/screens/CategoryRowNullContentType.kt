package mx.com.calnetia.android.ui.screens

/**
 * Maps every item to null, so all items share one content type.
 */
public object CategoryRowNullContentType : Function1<Any?, Nothing?> {
  public override fun invoke(item: Any?): Nothing? {
    return null
  }
}
