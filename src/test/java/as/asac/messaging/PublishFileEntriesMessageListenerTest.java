/*
 * Checks that deploying registers one scheduler entry for PublishFileEntriesMessageListener, every
 * 15 minutes to the scheduler dispatch destination. It then checks that firing the entry changes
 * only the version with status 7 and a past lastPublishDate: that row gets status 0, a status
 * date, statusByUserId 0 and no lastPublishDate. Rows with a future or null date, or another
 * status, keep every value. Undeploying must remove the entry.
 */
package as.asac.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.portal.kernel.messaging.DestinationNames;
import com.liferay.portal.kernel.scheduler.SchedulerEntry;
import com.liferay.portal.kernel.scheduler.TimeUnit;

import java.util.Date;
import java.util.Map;

import org.junit.Test;

import portal.Beans;
import portal.Portal;

public class PublishFileEntriesMessageListenerTest {

  @Test
  public void schedulerEntryApprovesOnlyDueScheduledVersions() throws Exception {
    Portal portal = new Portal();
    portal.deploy();

    // Each entry value is {SchedulerEntry, destination name}, and the size check below confirms
    // that next() took the only entry.
    Object[] entry = portal.schedulerEntries.values().iterator().next();
    String className = PublishFileEntriesMessageListener.class.getName();
    Map<String, Object> trigger = Beans.values(((SchedulerEntry)entry[0]).getTrigger());
    assertEquals(1, portal.schedulerEntries.size());
    assertEquals(className, trigger.get("jobName"));
    assertEquals(className, trigger.get("groupName"));
    assertEquals(15, trigger.get("interval"));
    assertEquals(TimeUnit.MINUTE, trigger.get("timeUnit"));
    assertEquals(DestinationNames.SCHEDULER_DISPATCH, entry[1]);

    // One minute back and one hour ahead keep the due and not-due rows well clear of the
    // listener's own reading of the clock.
    long now = System.currentTimeMillis();
    Date past = new Date(now - 60_000);
    Date future = new Date(now + 3_600_000);
    _add(portal, 1, 7, past);
    _add(portal, 2, 7, future);
    _add(portal, 3, 7, null);
    _add(portal, 4, 2, past);

    portal.fireSchedulerEntries();

    DLFileVersion due = _get(portal, 1);
    assertEquals(0, due.getStatus());
    assertNotNull(due.getStatusDate());
    assertEquals(0, due.getStatusByUserId());
    assertNull(due.getLastPublishDate());
    // Comparing the whole value map proves that nothing was written to the rows left alone, not
    // even statusByUserId.
    assertEquals(Beans.map("fileVersionId", 2L, "status", 7, "lastPublishDate", future, "statusByUserId", 5L), Beans.values(_get(portal, 2)));
    assertEquals(Beans.map("fileVersionId", 3L, "status", 7, "lastPublishDate", null, "statusByUserId", 5L), Beans.values(_get(portal, 3)));
    assertEquals(Beans.map("fileVersionId", 4L, "status", 2, "lastPublishDate", past, "statusByUserId", 5L), Beans.values(_get(portal, 4)));

    portal.undeploy();
    assertTrue(portal.schedulerEntries.isEmpty());
  }

  /**
   * Every row starts with statusByUserId 5, so the 0 expected on the due row shows that the
   * listener overwrote it.
   */
  private static void _add(Portal portal, long id, int status, Date lastPublishDate) {
    portal.add(DLFileVersion.class, "fileVersionId", Beans.map(
      "fileVersionId", id, "status", status, "lastPublishDate", lastPublishDate,
      "statusByUserId", 5L));
  }

  private static DLFileVersion _get(Portal portal, long id) {
    return portal.find(DLFileVersion.class, "fileVersionId", id);
  }
}
