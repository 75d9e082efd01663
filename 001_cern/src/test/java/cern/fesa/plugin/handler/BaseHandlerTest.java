package cern.fesa.plugin.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

class BaseHandlerTest
{
    @Test
    void aToolbarOrKeyTriggerWithNoEditorOpenGivesNothing()
    {
        BaseHandler handler = new BaseHandler()
        {
            @Override
            public Object execute(ExecutionEvent event)
            {
                return null;
            }
        };
        // An SWT event from another widget than a menu item, and no active editor in the context.
        ExecutionEvent event = new ExecutionEvent(null, Collections.emptyMap(), new Event(), null);

        assertTrue(handler.retrieveProjects(event).isEmpty());
        assertTrue(handler.retrieveFesaFiles(event).isEmpty());
    }
}
