// Stand-in for the host platform (kd.bos): where a floating form docks.
package kd.bos.form;

public enum FloatingDirection {
    Default, Center, LeftTop, LeftCenter, LeftBottom, RightTop, RightCenter, RightBottom, CenterTop, CenterBottom;
}
