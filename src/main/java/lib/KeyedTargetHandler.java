/*
 * Reacts to a string event: the key string saves the owner's project for the target track and then
 * forwards, the alternate key forwards without saving, and any other string is ignored. Forwarding
 * puts aux's value in a Spacer's tag and calls the owner's onEvent with code 0 and aux's Integer
 * key.
 */
package lib;

final class KeyedTargetHandler implements EventListener
{
    private ProjectFile owner;
    private final String key;
    private final MediaTrack target;
    private final String altKey;

    KeyedTargetHandler(ProjectFile owner, String key, MediaTrack target, String altKey)
    {
        this.owner = owner;
        this.key = key;
        this.target = target;
        this.altKey = altKey;
    }

    @Override
    public final void onEvent(int i, Object object, Object aux)
    {
        String evt = (String) object;
        KeyValue keyValue = (KeyValue) aux;
        if (key.equals(evt)) {
            owner.save(owner.projectFile, false, target);
        }
        else if (!altKey.equals(evt)) {
            return;
        }

        Button button = new Spacer();
        button.tag = keyValue.value;
        owner.onEvent(0, (Spacer) button, (Integer) keyValue.key);
    }
}
