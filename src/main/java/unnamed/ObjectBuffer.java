package unnamed;

/**
 * Preallocates index and object arrays; a zero length leaves that array null.
 */
public final class ObjectBuffer extends TaggedValue {
  public int size;
  public int[] indices;
  public Object[] objects;

  public final int computeTypeCode() {
    // The type code reported is the buffer's size.
    return size;
  }

  public final WidgetList createPayload() {
    return null;
  }

  public ObjectBuffer(int size, int aValue, int index) {
    this.size = size;

    if (aValue != 0) {
      indices = new int[aValue];
    }

    if (index != 0) {
      objects = new Object[index];
    }
  }
}
