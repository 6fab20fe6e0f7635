package unnamed;

import java.util.Vector;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

/** The arguments of one script call to a ScriptFunction (0-based), and the results it pushes. */
public final class ScriptArgs {

    private final Varargs in;
    private final Vector out = new Vector(2, 2);

    ScriptArgs(Varargs in) {
        this.in = in;
    }

    public final Object get(int index) {
        return ScriptRunner.toJava(in.arg(index + 1));
    }

    public final void push(Object value) {
        out.addElement(value);
    }

    final Varargs results(int count) {
        LuaValue[] values = new LuaValue[Math.min(count, out.size())];
        for (int i = 0; i < values.length; i++)
            values[i] = ScriptRunner.toLua(out.elementAt(i));
        return LuaValue.varargsOf(values);
    }
}
