/*
 * Holds the five parts of a certificate subject as immutable values read through getters.
 */
package io.imply.cloud.tls;

/**
 * grouping certificate subject components with a structured abstraction
 */
public class SubjectInfo
{
  private final String commonName;
  private final String country;
  private final String state;
  private final String city;
  private final String organization;

  public SubjectInfo(String commonName, String country, String state, String city, String organization)
  {
    this.commonName = commonName;
    this.country = country;
    this.state = state;
    this.city = city;
    this.organization = organization;
  }

  public String getCommonName()
  {
    return commonName;
  }

  public String getCountry()
  {
    return country;
  }

  public String getState()
  {
    return state;
  }

  public String getCity()
  {
    return city;
  }

  public String getOrganization()
  {
    return organization;
  }

  /**
   * Since every field is final and set only in the constructor, this copies the other four parts
   * into a new object and leaves the receiver unchanged.
   */
  public SubjectInfo withCommonName(String commonName)
  {
    return new SubjectInfo(commonName, this.country, this.state, this.city, this.organization);
  }
}
