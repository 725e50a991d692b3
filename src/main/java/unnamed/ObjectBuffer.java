package unnamed;

/**
 * Preallocates the int and object field arrays; a zero length leaves that array null.
 */
public final class ObjectBuffer extends TaggedValue {
  public int classIndex;
  public int[] intFields;
  public Object[] objects;

  public final int computeTypeCode() {
    // The type code reported is the class index.
    return classIndex;
  }

  public final WidgetList createPayload() {
    return null;
  }

  public ObjectBuffer(int classIndex, int intFieldCount, int objectFieldCount) {
    this.classIndex = classIndex;

    if (intFieldCount != 0) {
      intFields = new int[intFieldCount];
    }

    if (objectFieldCount != 0) {
      objects = new Object[objectFieldCount];
    }
  }
}
