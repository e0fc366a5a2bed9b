/*
 * Passes its name and data to the manager's recorder through markFailed, and does nothing when no
 * recorder is set.
 */
package app.workflow;

import app.events.ItemStateNotifier;

public class EndNode extends BaseNode {

    public void recordEnd() {
        ItemStateNotifier recorder = WorkflowManager.
                getInstance().getRecorder();
        if(recorder != null) {
            recorder.markFailed(this.getName(), this.getData());
        }
    }
}
