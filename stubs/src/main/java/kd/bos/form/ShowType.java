// Stand-in for the host platform (kd.bos): how a form is shown.
package kd.bos.form;

public enum ShowType {
    Default, Modal, MainNewTabPage, NewTabPage, InContainer, InCurrentForm, Floating, NonModal, NewWindow;
}
