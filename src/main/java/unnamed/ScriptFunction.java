package unnamed;

/** A Java function that scripts call; it pushes its results on args and returns their count. */
public interface ScriptFunction {

    int invoke(ScriptArgs args, int argCount);
}
