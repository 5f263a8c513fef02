/*
 * Proxy invocation handler that answers only methods declared by java.lang.Object. It gives a
 * proxy identity-based equals, a hash derived from the handler, its proxy class name as toString,
 * and a clone that is a new proxy sharing this handler. invoke first checks that the called name
 * and parameter types exist on Object, then dispatches by name.
 */
package com.amazon.whisperlink.thrift;

import org.apache.thrift.TException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hooks up the Object version methods
 */
public class ObjectInvocationHandler implements InvocationHandler {

    /**
     * Offset added to the handler's own hash code.
     */
    private static final int MAGIC = 124;

    public ObjectInvocationHandler() {

    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] params) throws TException {
        String methodName = m.getName();
        try {
            // getDeclaredMethod matches parameter types too, so an interface overload such as
            // equals with a different parameter type is rejected here.
            Object.class.getDeclaredMethod(methodName, m.getParameterTypes());
        } catch (NoSuchMethodException e) {
            // Only methods declared by Object are handled here
            throw new UnsupportedOperationException("Bad Method Call:" + methodName);
        }

        if (methodName.equals("hashCode")) {
            return objHashCode(proxy);
        } else if (methodName.equals("equals")) {
            return objEquals(proxy, params[0]);
        } else if (methodName.equals("clone")) {
            return objClone(proxy);
        } else if (methodName.equals("toString")) {
            return objToString(proxy);
        } else if (methodName.equals("finalize")) {
            objFinalize(proxy);
            return null;
        } else {
            throw new UnsupportedOperationException("Bad Method Call:" + methodName);
        }
    }

    /**
     * @see Object#clone()
     */
    protected Object objClone(Object proxy) {
        // The clone shares this same handler, so any state a subclass keeps in the handler is
        // shared rather than copied.
        return Proxy.newProxyInstance(proxy.getClass().getClassLoader(), proxy.getClass().getInterfaces(),
                Proxy.getInvocationHandler(proxy));
    }

    /**
     * @see Object#equals(java.lang.Object)
     */
    public boolean objEquals(Object proxy, Object o) {
        return (proxy == o);
    }

    /**
     * @see Object#finalize()
     */
    protected void objFinalize(Object proxy) {
        // Do nothing.
    }

    /**
     * @see Object#hashCode()
     */
    public int objHashCode(Object proxy) {
        // Built from the handler's hash, so every proxy sharing one handler, clones included, gets
        // the same value.
        return hashCode() + MAGIC;
    }

    /**
     * @see Object#toString()
     */
    public String objToString(Object proxy) {
        return proxy.getClass().getName();
    }
}
