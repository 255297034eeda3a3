/**
 * One of the 70 shared sprite slots (GameScreen.hudSlots) loaded with a scene and released with
 * it. A slot's index is always the id loaded into it.
 */
public final class cursorSlot {

    /**
     * -1 while no id is loaded; release sets it back.
     */
    private int id = -1;

    /**
     * Takes its id. The actors load their sprite sheets themselves (one per kind, shared), so a
     * slot holds no sprite data of its own.
     */
    public final void load(int id) {
        this.id = id;
    }

    /** Called on every slot, loaded or not. */
    public final void release() {
        id = -1;
    }
}
