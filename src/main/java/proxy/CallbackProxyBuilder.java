/*
 * Builds at runtime one instance of a generated subclass of a given class, whose own declared
 * methods all call the supplied InvocationHandler. The calls go forClass, then handler, then
 * build, and build fails at once when no handler was set. Each build generates and loads a new
 * class. It uses a Lookup-based strategy in the base class's package when that is available, and
 * reflective injection into the base class's loader otherwise. Every reflective or runtime failure
 * comes out as an IOException with the cause attached.
 */
package proxy;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassInjector;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;

/**
 * 运行时为抽象回调类（如 PrintDocumentAdapter.LayoutResultCallback）生成子类，
 * 把该类声明的方法全部转交给 InvocationHandler。
 * 子类由 ByteBuddy 生成，定义在父类的同一包和同一 ClassLoader 中，因此父类的包内可见构造方法也能调用。
 */
public class CallbackProxyBuilder<T> {

    private final Class<T> baseClass;
    private InvocationHandler handler;

    private CallbackProxyBuilder(Class<T> baseClass) {
        this.baseClass = baseClass;
    }

    public static <T> CallbackProxyBuilder<T> forClass(Class<T> baseClass) {
        return new CallbackProxyBuilder<>(baseClass);
    }

    public CallbackProxyBuilder<T> handler(InvocationHandler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * 生成子类并用无参构造方法创建实例
     */
    public T build() throws IOException {
        if (handler == null) throw new IllegalStateException("handler == null");
        try {
            // Only methods declared by baseClass itself are intercepted; methods inherited from
            // its superclasses, such as those of Object, keep their existing behaviour.
            Class<? extends T> proxyClass = new ByteBuddy()
                    .subclass(baseClass)
                    .method(ElementMatchers.isDeclaredBy(baseClass))
                    .intercept(InvocationHandlerAdapter.of(handler))
                    .make()
                    .load(baseClass.getClassLoader(), loadingStrategy())
                    .getLoaded();
            // ByteBuddy's default strategy copies the superclass constructors that the subclass
            // can see, so this lookup succeeds only when baseClass has such a no-argument
            // constructor; otherwise the NoSuchMethodException becomes the IOException.
            java.lang.reflect.Constructor<? extends T> constructor = proxyClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("cannot build a proxy of " + baseClass.getName(), e);
        }
    }

    private ClassLoadingStrategy<ClassLoader> loadingStrategy() throws IllegalAccessException {
        // 优先用父类所在包的 Lookup 定义子类（同包、同加载器），不可用时退回反射注入
        if (ClassInjector.UsingLookup.isAvailable()) {
            // privateLookupIn can throw IllegalAccessException, which is a
            // ReflectiveOperationException, so build reports it as an IOException too.
            return ClassLoadingStrategy.UsingLookup.of(
                    MethodHandles.privateLookupIn(baseClass, MethodHandles.lookup()));
        }
        return ClassLoadingStrategy.Default.INJECTION;
    }
}
