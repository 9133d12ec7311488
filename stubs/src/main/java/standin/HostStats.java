// Stand-in for what a node agent reports about its machine: the "resources" of GET /agents
// (NodeResources) and the answer to the "sys" command (GroveSysResult). The stand-in agents all
// run on this machine, so they report its CPUs, memory and the disk of their work folder.
package standin;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This machine's CPUs, memory, swap and disk, as the JDK reports them.
 */
final class HostStats
{
  private static final double GB = 1024.0 * 1024 * 1024;
  private static final OperatingSystemMXBean OS = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

  private HostStats()
  {
  }

  static Map<String, Object> resources(Path dir) throws IOException
  {
    final FileStore store = Files.getFileStore(dir);
    return Map.of(
        "cpu_count", OS.getAvailableProcessors(),
        "total_mem_gb", (int) Math.round(OS.getTotalMemorySize() / GB),
        "disk_partitions", List.of(Map.of("device", store.name(), "mount_point", mount(store), "total_gb", (float) (store.getTotalSpace() / GB)))
    );
  }

  /**
   * {"swap_mem", "mem", "cpu", "disk"} in bytes and percentages; each CPU is given the machine's
   * recent load as user time, the JDK telling no more.
   */
  static Map<String, Object> sys(Path dir) throws IOException
  {
    final float load = (float) Math.max(0, 100 * OS.getCpuLoad());
    final List<Map<String, Object>> cpus = new ArrayList<>();
    for (int id = 0; id < OS.getAvailableProcessors(); id++) {
      cpus.add(Map.of("id", id, "user", load, "idle", 100 - load));
    }
    final FileStore store = Files.getFileStore(dir);
    final Map<String, Object> disk = usage(store.getTotalSpace(), store.getUsableSpace());
    disk.put("device", store.name());
    disk.put("mount", mount(store));
    return Map.of(
        "swap_mem", usage(OS.getTotalSwapSpaceSize(), OS.getFreeSwapSpaceSize()),
        "mem", usage(OS.getTotalMemorySize(), OS.getFreeMemorySize()),
        "cpu", cpus,
        "disk", List.of(disk)
    );
  }

  private static Map<String, Object> usage(long total, long free)
  {
    final Map<String, Object> map = new LinkedHashMap<>();
    map.put("percent", total > 0 ? (float) (100.0 * (total - free) / total) : 0f);
    map.put("total", total);
    map.put("used", total - free);
    map.put("free", free);
    return map;
  }

  /**
   * FileStore.toString() is "MOUNT (DEVICE)" on Linux.
   */
  private static String mount(FileStore store)
  {
    return store.toString().replaceFirst(" \\([^)]*\\)$", "");
  }
}
