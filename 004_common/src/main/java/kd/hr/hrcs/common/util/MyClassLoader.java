/*
 * Adds nothing to ClassLoader except passing on the required parent.
 */
package kd.hr.hrcs.common.util;

/**
 * 加载 javassist 编译出的类，父加载器为原类的加载器
 */
public class MyClassLoader extends ClassLoader {

    public MyClassLoader(ClassLoader parent) {
        super(parent);
    }
}
