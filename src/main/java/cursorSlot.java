/**
 * One of the 70 shared sprite slots (GameScreen.hudSlots) loaded with a scene and released with
 * it. A slot's index is always the id loaded into it.
 */
public final class cursorSlot {

    private int id = -1;

    public final void load(int id) {
        // TODO issue 4: the slot's sprite data
        this.id = id;
    }

    /** Called on every slot, loaded or not. */
    public final void release() {
        id = -1;
    }
}
