// Stand-in for kr.co.namee.permissiongen.PermissionGen (PermissionGen library): asks for runtime
// permissions for an Activity or a support Fragment, then calls the object's method annotated
// @PermissionSuccess (all granted) or @PermissionFail (some refused) with the same request code.
// When everything is granted already, the success method is called at once.
package kr.co.namee.permissiongen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionGen {

    private final Object target;
    private int requestCode;
    private String[] permissions = new String[0];

    private PermissionGen(Object target) {
        this.target = target;
    }

    public static PermissionGen with(Activity activity) {
        return new PermissionGen(activity);
    }

    public static PermissionGen with(Fragment fragment) {
        return new PermissionGen(fragment);
    }

    public PermissionGen addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionGen permissions(String... permissions) {
        this.permissions = permissions == null ? new String[0] : permissions;
        return this;
    }

    public void request() {
        Context context = target instanceof Fragment ? ((Fragment) target).getActivity() : (Activity) target;
        if (context == null) throw new IllegalStateException("the fragment is not attached");
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            call(target, PermissionSuccess.class, requestCode);
            return;
        }
        String[] ask = missing.toArray(new String[0]);
        if (target instanceof Fragment) {
            ((Fragment) target).requestPermissions(ask, requestCode);
        } else {
            ActivityCompat.requestPermissions((Activity) target, ask, requestCode);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        dispatch(activity, requestCode, grantResults);
    }

    public static void onRequestPermissionsResult(Fragment fragment, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        dispatch(fragment, requestCode, grantResults);
    }

    private static void dispatch(Object target, int requestCode, int[] grantResults) {
        // An empty or null grantResults counts as refused in this stub and calls the
        // @PermissionFail method; PermissionGen itself fails only on results that are not granted,
        // so an empty array ends in success there.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (grantResults != null) {
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) granted = false;
            }
        }
        call(target, granted ? PermissionSuccess.class : PermissionFail.class, requestCode);
    }

    /** Calls the method of target (or its superclasses) carrying annotation with requestCode. */
    private static void call(Object target, Class<? extends Annotation> annotation, int requestCode) {
        // The search here also climbs into superclasses; PermissionGen looks only at the methods
        // declared by the target's own class.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Annotation a = m.getAnnotation(annotation);
                if (a == null) continue;
                int code = a instanceof PermissionSuccess ? ((PermissionSuccess) a).requestCode()
                        : ((PermissionFail) a).requestCode();
                if (code != requestCode) continue;
                // What the call throws is rethrown below; PermissionGen prints the stack trace
                // instead and carries on.
                try {
                    m.setAccessible(true);
                    m.invoke(target);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new IllegalStateException(cause);
                }
                return;
            }
        }
    }
}
