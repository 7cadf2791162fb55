/*
 * Compiles a method written as Java source text at runtime with Javassist, building it into a
 * generated subclass of a given class. The subclass is loaded through a new loader, and the
 * reflected Method is returned. Each call creates a child ClassPool over the shared static POOL
 * and imports the requested packages into that child. The generated class is detached afterwards,
 * so the same name can be generated again. checkJavaFunctionCode runs this compile step to
 * validate code, and failures come out as KDBizException.
 */
package kd.hr.hrcs.common.util;

import com.google.common.collect.Sets;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.CtPrimitiveType;
import javassist.NotFoundException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class CodeUtils {
    /**
     * ClassPool(true) appends the system class path; this pool is the shared parent of every
     * per-call child pool.
     */
    private static final ClassPool POOL = new ClassPool(true);

    /**
     * A null set means no imports. Each package is imported so unqualified names in the compiled
     * source can resolve against it.
     */
    private static void initPoolPackage(ClassPool pool, Set<String> importPackages) {
        Set<String> packageNameSet = Sets.newHashSet();
        if (Objects.nonNull(importPackages)) {
            for (String packageName : importPackages) {
                if (packageNameSet.add(packageName)) {
                    pool.importPackage(packageName);
                }
            }
        }
        packageNameSet.clear();
    }

    /**
     * Accepts scalar or array spelling: "Date[]" gives java.util.Date, "BigDecimal" gives
     * java.math.BigDecimal, and any other name, such as "String", gives empty.
     */
    public static Optional<String> getImportCodeByClassType(String classType) {
        if ("Date".equals(classType) || "Date[]".equals(classType)) {
            return Optional.of("java.util.Date");
        } else if ("BigDecimal".equals(classType) || "BigDecimal[]".equals(classType)) {
            return Optional.of("java.math.BigDecimal");
        } else {
            return Optional.empty();
        }
    }

    /**
     * Exceptions that getMethod throws for compile, lookup or verify failures pass through to the
     * caller unchanged.
     */
    public static void checkJavaFunctionCode(Class<?> classObj, String functionCode, Set<String> importCodes) {
        Method method = getMethod(classObj, functionCode, importCodes);
        if (Objects.isNull(method)) {
            throw new KDBizException(ResManager.loadKDString("Java代码解析失败，请仔细检查是否存在语法糖或其他语法问题。", "CodeUtils_0", "hrmp-hrcs-common", new Object[0]));
        }
    }

    /**
     * 将方法代码编译进classObj的子类（类名加Impl后缀），并返回编译出的方法
     */
    public static Method getMethod(Class<?> classObj, String functionCode, Set<String> importCodes) throws KDBizException {
        // A fresh child pool per call keeps this call's imports out of the shared POOL.
        ClassPool childPool = getPool(importCodes);
        CtClass ctClass = null;
        try {
            // Adds classObj's own class path, so the pool can find the parent class even when
            // another loader loaded it.
            childPool.insertClassPath(new ClassClassPath(classObj));
            // The generated class is named classObj's name plus "Impl" and extends classObj.
            ctClass = childPool.makeClass(classObj.getName() + "Impl", childPool.get(classObj.getName()));
            // functionCode must be a complete method declaration, for example "public int f(int
            // a){return a+1;}", not just a body.
            CtMethod ctMethod = CtNewMethod.make(functionCode, ctClass);
            ctClass.addMethod(ctMethod);
            // A new MyClassLoader instance is created on each call, given classObj's loader, and
            // the parent's protection domain is reused.
            Class<?> clazz = ctClass.toClass(new MyClassLoader(classObj.getClassLoader()), classObj.getProtectionDomain());
            // Class.getMethod finds only public methods, so a non-public declaration ends in
            // NoSuchMethodException and then KDBizException.
            return clazz.getMethod(ctMethod.getName(),  getMethodParameterTypes(ctMethod));
        } catch (CannotCompileException | NotFoundException | ClassNotFoundException | NoSuchMethodException e) {
            throw new KDBizException(e.getMessage());
        } catch (VerifyError e) {
            throw new KDBizException(ResManager.loadKDString("Java代码解析失败，请仔细检查是否存在语法糖或其他语法问题。", "CodeUtils_0", "hrmp-hrcs-common", new Object[0]));
        } finally {
            if (Objects.nonNull(ctClass)) {
                // Detaching removes the class from the child pool, and defrost allows modification
                // again, so a later call can make the same Impl name again.
                ctClass.detach();
                ctClass.defrost();
            }

        }

    }

    /**
     * Converts Javassist parameter types into Class objects for the reflective lookup. An array
     * type becomes the class of a zero-length array of its component; for example int[] resolves
     * int and yields int[].class.
     */
    private static Class<?>[] getMethodParameterTypes(CtMethod ctMethod) throws NotFoundException, ClassNotFoundException {
        CtClass[] parameterTypes = ctMethod.getParameterTypes();
        if (Objects.nonNull(parameterTypes)) {
            Class<?>[] parameterClasses = new Class[parameterTypes.length];

            for(int index = 0; index < parameterTypes.length; ++index) {
                CtClass parameterType = parameterTypes[index];
                if (parameterType.isArray()) {
                    parameterClasses[index] = Array.newInstance(toJavaClass(parameterType.getComponentType()), 0).getClass();
                } else {
                    parameterClasses[index] = toJavaClass(parameterType);
                }
            }

            return parameterClasses;
        } else {
            return null;
        }
    }

    private static Class<?> toJavaClass(CtClass type) throws NotFoundException, ClassNotFoundException {
        if (type.isPrimitive()) {
            // Builds an array descriptor and takes its component type: "I" becomes
            // Class.forName("[I"), whose component is int.class.
            return Class.forName("[" + ((CtPrimitiveType) type).getDescriptor()).getComponentType();
        }
        if (type.isArray()) {
            return Array.newInstance(toJavaClass(type.getComponentType()), 0).getClass();
        }
        // Class.forName without a loader argument uses CodeUtils's own loader, so non-primitive
        // parameter types must be visible to it.
        return Class.forName(type.getName());
    }

    private static ClassPool getPool(Set<String> importCodes) {
        ClassPool childPool = new ClassPool(POOL);
        initPoolPackage(childPool, importCodes);
        return childPool;
    }

}
