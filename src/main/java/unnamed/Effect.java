package unnamed;

/**
 * Shows the level's effect sprites: the pooled kind-4 Monsters that the
 * level script creates (layer 0 hit flashes, layer 1 sparks, layer 2
 * full-screen effects), each playing one action and then going back to the pool.
 */
final class Effect {

    private Effect() {
    }

    /** A spark on the sprite. */
    static void trigger(Sprite at) {
        trigger(at, 1, 0);
    }

    /** An effect of the layer playing the action at the sprite, facing as it faces. */
    static void trigger(Sprite at, int layer, int action) {
        Stage stage = Game.getInstance().getStage();
        Monster effect = stage == null ? null : (Monster) stage.findSprite(4, layer);
        if (effect == null)
            return;
        effect.startFrame = (byte) action;
        effect.setFlags(at.getFlags());
        effect.activate(at.getPosX(), at.getPosY());
    }

    /** The slam that ends the air combo: a full-screen effect where the sprite lands. */
    static void playFor(Sprite at) {
        trigger(at, 2, 0);
    }
}
