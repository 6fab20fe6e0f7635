/*
 * Runs the game's scripts on one LuaJ Globals table and converts values both ways between Lua and
 * Java. load compiles a resource into a Closure without running it, call runs a Closure with three
 * arguments, and toJava and toLua convert each value that crosses. Java ScriptFunctions reach
 * scripts wrapped in Bridge, which unwraps again when a script hands the function back.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jme.JmePlatform;

/**
 * Runs the game's scripts on LuaJ. Values cross as Long (numbers), Boolean,
 * String, DataNode (tables), Closure (script functions) and, for any other
 * Java object, the object itself as userdata.
 */
public final class ScriptRunner {

    private final Globals globals;
    private final DataNode globalNode;

    public ScriptRunner() {
        globals = JmePlatform.standardGlobals();
        // The DataNode wraps the same Globals table, so values put through getGlobals are the
        // globals that scripts read.
        globalNode = new ScriptTableImpl(globals);
    }

    public final DataNode getGlobals() {
        return globalNode;
    }

    /** Loads a script resource (source or LuaJ bytecode) as a function over the given globals. */
    public static Closure load(String name, DataNode globals) {
        byte[] data = ResourceArchive.instance().readBytes(name);
        if (data == null)
            throw new RuntimeException("script not found: " + name);
        // The DataNode must be a ScriptTableImpl over a Globals, such as getGlobals() of a runner;
        // any other table fails this cast.
        Globals env = (Globals) ((ScriptTableImpl) globals).table;
        // Mode "bt" accepts both binary chunks and source text, and the "@" prefix names the chunk
        // after its resource in error messages; the chunk runs only when the Closure is called.
        return new Closure(env.load(new ByteArrayInputStream(data), "@" + name, "bt", env));
    }

    /** Calls a script function with up to three arguments and returns its first result. */
    public final Object call(Closure closure, Object a, Object b, Object c) {
        if (closure == null)
            return null;
        // A null argument goes in as nil, and every result after the first is dropped.
        Varargs result = closure.function.invoke(LuaValue.varargsOf(toLua(a), toLua(b), toLua(c)));
        return toJava(result.arg1());
    }

    static Object toJava(LuaValue value) {
        switch (value.type()) {
            case LuaValue.TNIL:
                return null;
            case LuaValue.TBOOLEAN:
                return value.toboolean() ? Boolean.TRUE : Boolean.FALSE;
            case LuaValue.TNUMBER:
                // tolong drops any fraction, so a script's 2.7 reaches Java as 2.
                return new Long(value.tolong());
            case LuaValue.TSTRING:
                return value.tojstring();
            case LuaValue.TTABLE:
                // Each crossing makes a new wrapper, so compare tables with equals, which compares
                // the underlying table, not with ==.
                return new ScriptTableImpl((LuaTable) value);
            case LuaValue.TFUNCTION:
                // A Bridge coming back is unwrapped, so a ScriptFunction keeps its identity across
                // the round trip.
                return value instanceof Bridge ? (Object) ((Bridge) value).function : new Closure(value);
            case LuaValue.TUSERDATA:
                return value.touserdata();
            default:
                return null;
        }
    }

    static LuaValue toLua(Object value) {
        if (value == null)
            return LuaValue.NIL;
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            long n = ((Number) value).longValue();
            // Values that fit in 32 bits become Lua integers; 5000000000L does not, so it crosses
            // as the double 5.0E9.
            return n == (int) n ? LuaValue.valueOf((int) n) : LuaValue.valueOf((double) n);
        }
        if (value instanceof Boolean)
            return LuaValue.valueOf(((Boolean) value).booleanValue());
        if (value instanceof String)
            return LuaValue.valueOf((String) value);
        if (value instanceof ScriptTableImpl)
            return ((ScriptTableImpl) value).table;
        if (value instanceof Closure)
            return ((Closure) value).function;
        if (value instanceof ScriptFunction)
            return new Bridge((ScriptFunction) value);
        return new LuaUserdata(value);
    }

    /** Lets a script call a ScriptFunction. */
    private static final class Bridge extends VarArgFunction {

        final ScriptFunction function;

        Bridge(ScriptFunction function) {
            this.function = function;
        }

        public Varargs invoke(Varargs args) {
            ScriptArgs scriptArgs = new ScriptArgs(args);
            int count = function.invoke(scriptArgs, args.narg());
            // results caps the count at the number of values pushed: a count of 3 with one push
            // returns one value.
            return scriptArgs.results(count);
        }

        public String tojstring() {
            return function.toString();
        }
    }
}
