package fi.evdeno.kauklahti;

/**
 * Interface for reading sequence values.
 */
public interface SequenceReader {

  /**
   * Read value of given sequence.
   *
   * @param owner object in question
   * @param sequenceName name of the sequence
   * @return value of given sequence
   */
  Object readSequence(Object owner, String sequenceName);
}
