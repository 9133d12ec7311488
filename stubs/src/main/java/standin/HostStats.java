// Stand-in for what a node agent reports about its machine: the "resources" of GET /agents
// (NodeResources) and the answer to the "sys" command (GroveSysResult). The stand-in agents all
// run on this machine, so they report its CPUs, memory and the disk of their work folder.
package standin;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This machine's CPUs, memory, swap and disk, read from the JVM and /proc.
 */
final class HostStats
{
  private static final double GB = 1024.0 * 1024 * 1024;

  private HostStats()
  {
  }

  static Map<String, Object> resources(Path dir)
  {
    final Map<String, Object> resources = new LinkedHashMap<>();
    resources.put("cpu_count", Runtime.getRuntime().availableProcessors());
    resources.put("total_mem_gb", (int) Math.round(os().getTotalMemorySize() / GB));
    final List<Map<String, Object>> partitions = new ArrayList<>();
    try {
      final FileStore store = Files.getFileStore(dir);
      final Map<String, Object> partition = new LinkedHashMap<>();
      partition.put("device", store.name());
      partition.put("mount_point", mountPoint(store));
      partition.put("total_gb", (float) (store.getTotalSpace() / GB));
      partitions.add(partition);
    }
    catch (IOException e) {
      // no partition to report
    }
    resources.put("disk_partitions", partitions);
    return resources;
  }

  /**
   * {"swap_mem", "mem", "cpu", "disk"}, with byte counts and percentages; cpu holds each CPU's
   * share of time since boot.
   */
  static Map<String, Object> sys(Path dir) throws IOException
  {
    final com.sun.management.OperatingSystemMXBean os = os();
    final Map<String, Object> sys = new LinkedHashMap<>();

    final long swapTotal = os.getTotalSwapSpaceSize();
    final long swapFree = os.getFreeSwapSpaceSize();
    sys.put("swap_mem", usage(swapTotal, swapTotal - swapFree, swapFree));

    final Map<String, Long> meminfo = meminfo();
    final long total = meminfo.getOrDefault("MemTotal", os.getTotalMemorySize());
    final long free = meminfo.getOrDefault("MemFree", os.getFreeMemorySize());
    final long available = meminfo.getOrDefault("MemAvailable", free);
    final Map<String, Object> mem = usage(total, total - available, free);
    mem.put("available", available);
    mem.put("buffers", meminfo.getOrDefault("Buffers", 0L));
    mem.put("cached", meminfo.getOrDefault("Cached", 0L));
    sys.put("mem", mem);

    sys.put("cpu", cpus());

    final FileStore store = Files.getFileStore(dir);
    final long diskTotal = store.getTotalSpace();
    final long diskFree = store.getUsableSpace();
    final Map<String, Object> disk = usage(diskTotal, diskTotal - diskFree, diskFree);
    disk.put("device", store.name());
    disk.put("mount", mountPoint(store));
    sys.put("disk", List.of(disk));
    return sys;
  }

  private static Map<String, Object> usage(long total, long used, long free)
  {
    final Map<String, Object> map = new LinkedHashMap<>();
    map.put("percent", total > 0 ? (float) (100.0 * used / total) : 0f);
    map.put("total", total);
    map.put("used", used);
    map.put("free", free);
    return map;
  }

  private static com.sun.management.OperatingSystemMXBean os()
  {
    return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
  }

  /**
   * FileStore.toString() is "MOUNT (DEVICE)" on Linux.
   */
  private static String mountPoint(FileStore store)
  {
    final String text = store.toString();
    final int paren = text.lastIndexOf(" (");
    return paren > 0 ? text.substring(0, paren) : text;
  }

  /**
   * /proc/meminfo in bytes.
   */
  private static Map<String, Long> meminfo()
  {
    final Map<String, Long> map = new HashMap<>();
    try {
      for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
        final String[] parts = line.split(":?\\s+");
        if (parts.length >= 2) {
          map.put(parts[0], Long.parseLong(parts[1]) * ("kB".equals(parts.length > 2 ? parts[2] : "") ? 1024 : 1));
        }
      }
    }
    catch (IOException | NumberFormatException e) {
      // not Linux: the JVM's figures are used
    }
    return map;
  }

  /**
   * Each "cpuN" line of /proc/stat as percentages of user, nice, system and idle time.
   */
  private static List<Map<String, Object>> cpus()
  {
    final List<Map<String, Object>> cpus = new ArrayList<>();
    try {
      for (String line : Files.readAllLines(Paths.get("/proc/stat"))) {
        if (!line.matches("cpu\\d+ .*")) {
          continue;
        }
        final String[] parts = line.trim().split("\\s+");
        double sum = 0;
        for (int i = 1; i < parts.length; i++) {
          sum += Double.parseDouble(parts[i]);
        }
        final Map<String, Object> cpu = new LinkedHashMap<>();
        cpu.put("id", Integer.parseInt(parts[0].substring(3)));
        cpu.put("user", (float) (100 * Double.parseDouble(parts[1]) / sum));
        cpu.put("nice", (float) (100 * Double.parseDouble(parts[2]) / sum));
        cpu.put("sys", (float) (100 * Double.parseDouble(parts[3]) / sum));
        cpu.put("idle", (float) (100 * Double.parseDouble(parts[4]) / sum));
        cpus.add(cpu);
      }
    }
    catch (IOException | RuntimeException e) {
      // not Linux: no per-CPU figures
    }
    return cpus;
  }
}
