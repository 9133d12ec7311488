/*
 * Deserializes a host's system-stats reply in two passes: Jackson first builds this object from
 * the outer host, ok and result fields, then the constructor parses the result string as a second
 * JSON document into the private SysInfo holder. SysInfo splits into swap memory, memory, a list
 * of per-CPU entries and a list of disks, each built through a private @JsonCreator constructor,
 * so only Jackson creates them. The public getters all read through the one sysInfo field and
 * return null for every section when it was never filled. An ObjectMapper must be registered as an
 * injectable value on the mapper doing the outer read, because the constructor needs it for the
 * inner parse.
 */
package io.imply.cloud.grove;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class GroveSysResult extends GroveResult
{
  /**
   * Swap usage section read from the swap_mem key; every field is boxed, so a key missing from the
   * JSON makes that getter return null rather than zero.
   */
  public static class SwapMemory
  {
    private final Float percent;
    private final Long total;
    private final Long used;
    private final Long free;

    @JsonCreator
    private SwapMemory(
        @JsonProperty("percent") Float percent,
        @JsonProperty("total") Long total,
        @JsonProperty("used") Long used,
        @JsonProperty("free") Long free
    )
    {
      this.percent = percent;
      this.total = total;
      this.used = used;
      this.free = free;
    }

    public Float getPercent()
    {
      return percent;
    }

    public Long getTotal()
    {
      return total;
    }

    public Long getUsed()
    {
      return used;
    }

    public Long getFree()
    {
      return free;
    }
  }

  /**
   * Memory section read from the mem key; as in the other sections, absent keys stay null.
   */
  public static class Memory
  {
    private final Float percent;
    private final Long buffers;
    private final Long available;
    private final Long total;
    private final Long used;
    private final Long free;
    private final Long cached;

    @JsonCreator
    private Memory(
        @JsonProperty("percent") Float percent,
        @JsonProperty("buffers") Long buffers,
        @JsonProperty("available") Long available,
        @JsonProperty("total") Long total,
        @JsonProperty("used") Long used,
        @JsonProperty("free") Long free,
        @JsonProperty("cached") Long cached
    )
    {
      this.percent = percent;
      this.buffers = buffers;
      this.available = available;
      this.total = total;
      this.used = used;
      this.free = free;
      this.cached = cached;
    }

    public Float getPercent()
    {
      return percent;
    }

    public Long getBuffers()
    {
      return buffers;
    }

    public Long getAvailable()
    {
      return available;
    }

    public Long getTotal()
    {
      return total;
    }

    public Long getUsed()
    {
      return used;
    }

    public Long getFree()
    {
      return free;
    }

    public Long getCached()
    {
      return cached;
    }
  }

  /**
   * One entry of the cpu array; id is stored as sent, and nothing checks that ids are unique or
   * ordered.
   */
  public static class Cpu
  {
    private final Integer id;
    private final Float nice;
    private final Float sys;
    private final Float idle;
    private final Float user;

    @JsonCreator
    private Cpu(
        @JsonProperty("id") Integer id,
        @JsonProperty("nice") Float nice,
        @JsonProperty("sys") Float sys,
        @JsonProperty("idle") Float idle,
        @JsonProperty("user") Float user
    )
    {
      this.id = id;
      this.nice = nice;
      this.sys = sys;
      this.idle = idle;
      this.user = user;
    }

    public Integer getId()
    {
      return id;
    }

    public Float getNice()
    {
      return nice;
    }

    public Float getSys()
    {
      return sys;
    }

    public Float getIdle()
    {
      return idle;
    }

    public Float getUser()
    {
      return user;
    }
  }

  /**
   * One entry of the disk array, pairing the device and mount strings with usage figures; percent
   * is stored as sent and is not recomputed from used and total.
   */
  public static class Disk
  {
    private final Float percent;
    private final String device;
    private final String mount;
    private final Long used;
    private final Long total;
    private final Long free;

    @JsonCreator
    private Disk(
        @JsonProperty("percent") Float percent,
        @JsonProperty("device") String device,
        @JsonProperty("mount") String mount,
        @JsonProperty("used") Long used,
        @JsonProperty("total") Long total,
        @JsonProperty("free") Long free
    )
    {
      this.percent = percent;
      this.device = device;
      this.mount = mount;
      this.used = used;
      this.total = total;
      this.free = free;
    }

    public Float getPercent()
    {
      return percent;
    }

    public String getDevice()
    {
      return device;
    }

    public String getMount()
    {
      return mount;
    }

    public Long getUsed()
    {
      return used;
    }

    public Long getTotal()
    {
      return total;
    }

    public Long getFree()
    {
      return free;
    }
  }

  /**
   * The JSON keys here (swap_mem, mem, cpu, disk) differ from the field names, so renaming a field
   * is harmless but changing a key stops that section from being read.
   */
  private static class SysInfo
  {
    private final SwapMemory swapMemory;
    private final Memory memory;
    private final List<Cpu> cpus;
    private final List<Disk> disks;

    @JsonCreator
    private SysInfo(
        @JsonProperty("swap_mem") SwapMemory swapMemory,
        @JsonProperty("mem") Memory memory,
        @JsonProperty("cpu") List<Cpu> cpus,
        @JsonProperty("disk") List<Disk> disks
    )
    {
      this.swapMemory = swapMemory;
      this.memory = memory;
      this.cpus = cpus;
      this.disks = disks;
    }
  }

  /**
   * Null when isOk() was false at construction; the getters below rely on that to return null
   * instead of throwing.
   */
  private final SysInfo sysInfo;

  @JsonCreator
  public GroveSysResult(
      @JacksonInject ObjectMapper objectMapper,
      @JsonProperty("host") String host,
      @JsonProperty("ok") Boolean ok,
      @JsonProperty("result") String result
  )
  {
    // The superclass is set up first so that isOk() can be consulted in the next step.
    super(objectMapper, host, ok, result);

    try {
      // The result string is parsed only when isOk() is true, so a non-JSON result on a failed
      // reply causes no parse error here.
      this.sysInfo = isOk() ? objectMapper.readValue(result, SysInfo.class) : null;
    }
    catch (IOException e) {
      // A malformed result on an ok reply is rethrown unchecked, so the whole outer
      // deserialization fails instead of producing an object with empty sections.
      throw new RuntimeException(e);
    }
  }

  public SwapMemory getSwapMemory()
  {
    return sysInfo == null ? null : sysInfo.swapMemory;
  }

  public Memory getMemory()
  {
    return sysInfo == null ? null : sysInfo.memory;
  }

  /**
   * Returns the parsed list itself, and null both when the reply was not ok and when the cpu key
   * was absent.
   */
  public List<Cpu> getCpus()
  {
    return sysInfo == null ? null : sysInfo.cpus;
  }

  public List<Disk> getDisks()
  {
    return sysInfo == null ? null : sysInfo.disks;
  }
}
