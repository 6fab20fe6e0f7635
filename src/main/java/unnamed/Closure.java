package unnamed;

import org.luaj.vm2.LuaValue;

/** A script function seen from Java; ScriptRunner.call runs it. */
public final class Closure {

    final LuaValue function;

    Closure(LuaValue function) {
        this.function = function;
    }

    public final boolean equals(Object other) {
        return other instanceof Closure && ((Closure) other).function == function;
    }

    public final int hashCode() {
        return function.hashCode();
    }
}
