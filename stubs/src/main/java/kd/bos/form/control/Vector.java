// Stand-in for the host platform (kd.bos): an icon control.
package kd.bos.form.control;

public class Vector extends Control {
}
