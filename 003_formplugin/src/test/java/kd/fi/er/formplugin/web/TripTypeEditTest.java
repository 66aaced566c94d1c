/*
 * Checks the save rule of er_triptype: a create org may hold only one default trip type. A second
 * default is refused with a tip naming the org and the existing number TT01. A default in an org
 * without one, or a re-save of the existing default, goes through.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.View;

class TripTypeEditTest {
    @BeforeEach
    void seed() {
        Host.reset();
        Host.seedFile("../scenarios/data/triptype.json");
    }

    @Test
    void secondDefaultOfAnOrgIsRefusedWithTheOtherNumber() {
        View view = Host.open("er_triptype");
        view.setValue("number", "TT02");
        view.setValue("createorg", 100L);
        view.setValue("default", true);
        // A refused save returns null, keeps the view open and stores nothing, so the seeded
        // single row is all that remains.
        assertNull(view.invokeOperation("save"));
        assertTrue(Host.records().contains("er_triptype tip: 华东公司已存在默认的出差类型，其编码值为TT01。"));
        assertFalse(view.isClosed());
        assertEquals(1, Store.rows("er_triptype").size());

        // On the same open view, clearing the default is enough for the next save to pass, close
        // the view and add the second row.
        view.setValue("default", false);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(view.isClosed());
        assertEquals(2, Store.rows("er_triptype").size());
    }

    @Test
    void firstDefaultOfAnOrgAndTheExistingDefaultItselfAreSaved() {
        // Org 200 has no default yet, so its first default is accepted.
        View other = Host.open("er_triptype");
        other.setValue("number", "TT03");
        other.setValue("createorg", 200L);
        other.setValue("default", true);
        assertTrue(other.invokeOperation("save").isSuccess());

        // Re-saving record 1, itself the default, passes because the check leaves out the record
        // being saved. The count stays at 2, so this save updates that record rather than adding
        // another.
        View existing = Host.open("er_triptype", 1L);
        assertTrue(existing.invokeOperation("save").isSuccess());
        assertEquals(2, Store.rows("er_triptype").size());
    }
}
