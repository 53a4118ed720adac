/*
 * Builds an indexed description of an object from its runtime class and a position, then attaches
 * it to a RootNode with the group hook held by the listener's tracker data manager. The static
 * initializer produces the single string passed as the first argument to
 * PathComponents.describeIndexed.
 */
package com.apptimize;

class FragmentNodeTask extends Task {
  private static final String decodedString;

  // Decodes the obfuscated string constant.
  static {
    // Each character is XORed with a key picked by its index modulo 5. Once index reaches the
    // length, the finished string is interned.
    char[] chars = "".toCharArray();
    int length = chars.length;
    int index = 0;
    // a one-character string is decoded before the length check
    boolean checkLength = length != 1;
    while (true) {
      if (!checkLength) {
        int key;
        switch (index % 5) {
          case 0:
            key = 115;
            break;
          case 1:
            key = 26;
            break;
          case 2:
            key = 77;
            break;
          case 3:
            key = 38;
            break;
          default:
            key = 82;
            break;
        }
        chars[index] = (char) (chars[index] ^ key);
        index++;
        checkLength = true;
        continue;
      }
      if (length <= index) {
        decodedString = new String(chars).intern();
        break;
      }
      checkLength = false;
    }
  }

  /**
   * Any object is accepted, because only its runtime class is read.
   */
  final Object FragmentObject;
  final int pos;
  final RootNode rootNode;
  final ViewEventListener listener;

  FragmentNodeTask(ViewEventListener listener, Object FragmentObject, int pos, RootNode rootNode) {
    this.listener = listener;
    this.FragmentObject = FragmentObject;
    this.pos = pos;
    this.rootNode = rootNode;
  }

  @Override
  public void run() {
    // The description uses the runtime class of FragmentObject together with pos, with null as the
    // third argument. The MapWrapper it returns is what attach links into the root.
    MapWrapper viewProperties = PathComponents.describeIndexed(decodedString, FragmentObject.getClass(), null, pos);
    rootNode.attach(viewProperties, listener.tracker.dataManager.groupHook);
  }
}
