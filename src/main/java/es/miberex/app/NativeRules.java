/*
 * The domain engine behind EntryActivity.domain(): the project's own JavaScript rules run on Rhino in
 * interpreted mode. Each module is one file, rules/NAME.js beside this class, whose value is the
 * module object; modules reach each other through module("name"). A call names "module.member" or
 * a bare module. Arguments and results cross as JSON: objects and arrays come back as JSONObject or
 * JSONArray, numbers as Double, null and undefined as JSONObject.NULL.
 */
package es.miberex.app;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.json.JsonParser;

final class NativeRules {
    private final Map<String, Scriptable> modules = new HashMap<>();
    private ScriptableObject scope;

    JSONObject object(String name, Object... args) throws Exception {
        Object result = run(name, args);
        if (!(result instanceof JSONObject)) throw new Exception("La regla " + name + " no ha devuelto un objeto");
        return (JSONObject) result;
    }

    JSONArray array(String name, Object... args) throws Exception {
        Object result = run(name, args);
        if (!(result instanceof JSONArray)) throw new Exception("La regla " + name + " no ha devuelto una lista");
        return (JSONArray) result;
    }

    synchronized Object run(String name, Object... args) throws Exception {
        Context cx = enter();
        try {
            String[] parts = name.split("\\.", 2);
            Scriptable module = module(cx, parts[0]);
            Object member = parts.length == 1 ? module : ScriptableObject.getProperty(module, parts[1]);
            if (member == Scriptable.NOT_FOUND) throw new Exception("Regla no disponible: " + name);
            if (member instanceof Function) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) values[i] = toJs(cx, args[i]);
                member = ((Function) member).call(cx, scope, module, values);
            }
            return toJava(cx, member);
        } catch (JavaScriptException e) {
            Object value = e.getValue();
            Object message = value instanceof Scriptable ? ScriptableObject.getProperty((Scriptable) value, "message") : Scriptable.NOT_FOUND;
            throw new Exception(message instanceof CharSequence ? message.toString() : Context.toString(value));
        } catch (RhinoException e) {
            throw new Exception(name + ": " + e.details());
        } finally {
            Context.exit();
        }
    }

    private Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        if (scope == null) {
            scope = cx.initStandardObjects();
            scope.defineProperty("module", new BaseFunction() {
                @Override public Object call(Context context, Scriptable callScope, Scriptable thisObj, Object[] args) {
                    try { return module(context, Context.toString(args[0])); }
                    catch (Exception e) { throw Context.reportRuntimeError(e.getMessage()); }
                }
            }, ScriptableObject.READONLY);
        }
        return cx;
    }

    private Scriptable module(Context cx, String name) throws Exception {
        Scriptable loaded = modules.get(name);
        if (loaded != null) return loaded;
        InputStream stream = name.matches("[a-z]+") ? NativeRules.class.getResourceAsStream("rules/" + name + ".js") : null;
        if (stream == null) throw new Exception("Regla no disponible: " + name);
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            Object value = cx.evaluateReader(scope, reader, name + ".js", 1, null);
            if (!(value instanceof Scriptable)) throw new Exception("El módulo " + name + " no define reglas");
            modules.put(name, (Scriptable) value);
            return (Scriptable) value;
        }
    }

    private Object toJs(Context cx, Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof JSONObject || value instanceof JSONArray) return new JsonParser(cx, scope).parseValue(value.toString());
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Boolean || value instanceof String) return value;
        throw new Exception("Tipo no admitido por las reglas: " + value.getClass().getSimpleName());
    }

    private Object toJava(Context cx, Object value) throws Exception {
        if (value == null || value instanceof Undefined) return JSONObject.NULL;
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Boolean) return value;
        if (value instanceof CharSequence) return value.toString();
        String json = String.valueOf(NativeJSON.stringify(cx, scope, value, null, null));
        return json.startsWith("[") ? new JSONArray(json) : new JSONObject(json);
    }
}
