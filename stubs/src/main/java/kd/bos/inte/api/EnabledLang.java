// Stand-in for the host platform (kd.bos): a language enabled in the installation.
package kd.bos.inte.api;

import java.io.Serializable;

public class EnabledLang implements Serializable {

    private static final long serialVersionUID = 1L;
}
