/*
 * Splits a session's pairs into a supported set and an unsupported set, and answers the
 * PrerequisiteCheck questions from them: "in compliance" means supported, "not in compliance"
 * means unsupported. Both sets are TreeSets ordered by the text of each pair's source volume, and
 * callers only get read-only views of them. The two sets are filled independently, so nothing here
 * stops a pair from being in both.
 */
package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.PrerequisiteCheck;
import com.ibm.csm.server.openswap.Volume;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * Result of sorting the {@link HSConfigPair HSConfigPairs} of a session based
 * on whether the required feature is installed on the source and 
 * target storage.
 */
public class SupportedHardwareAnalysis implements PrerequisiteCheck {
  /**
   * The comparator decides what counts as a duplicate. Two pairs whose source volumes print the
   * same text count as one, so for pairs A->B and then A->C only A->B is kept.
   */
  private Collection<HSConfigPair> pairsOnSupportedHardware =
      new TreeSet<HSConfigPair>(new SourceVolumeComparator());
  private Collection<HSConfigPair> pairsOnUnsupportedHardware =
      new TreeSet<HSConfigPair>(new SourceVolumeComparator());
  
  public SupportedHardwareAnalysis() {};
  
  public SupportedHardwareAnalysis(final Collection<HSConfigPair> pairsOnSupportedHardware,
      final Collection<HSConfigPair> pairsOnUnsupportedHardware) {
    // A null argument is skipped by the add methods, so new SupportedHardwareAnalysis(null, null)
    // gives two empty sets.
    addPairsOnSupportedHardware(pairsOnSupportedHardware);
    addPairsOnUnsupportedHardware(pairsOnUnsupportedHardware);
  }

  public void addPairsOnSupportedHardware(final Collection<HSConfigPair> pairs) {
    if (pairs != null) {
      this.pairsOnSupportedHardware.addAll(pairs);
    }
  }

  public void addPairsOnUnsupportedHardware(final Collection<HSConfigPair> pairs) {
    if (pairs != null) {
      this.pairsOnUnsupportedHardware.addAll(pairs);
    }
  }

  public boolean hasPairsOnSupportedHardware() {
    return !pairsOnSupportedHardware.isEmpty();
  }

  public Collection<HSConfigPair> getPairsOnSupportedHardware() {
    // Callers can't change this view, but it is live: pairs added later through
    // addPairsOnSupportedHardware show up in a view taken earlier.
    return Collections.unmodifiableCollection(pairsOnSupportedHardware);
  }

  public Collection<HSConfigPair> getPairsOnUnsupportedHardware() {
    return Collections.unmodifiableCollection(pairsOnUnsupportedHardware);
  }

  public boolean hasPairsOnUnsupportedHardware() {
    return !pairsOnUnsupportedHardware.isEmpty();
  }

  @Override
  public boolean hasPairsInCompliance() {
    return !pairsOnSupportedHardware.isEmpty();
  }

  @Override
  public Collection<HSConfigPair> getPairsInCompliance() {
    return this.getPairsOnSupportedHardware();
  }

  @Override
  public boolean hasPairsNotInCompliance() {
    return !pairsOnUnsupportedHardware.isEmpty();
  }

  @Override
  public Collection<HSConfigPair> getPairsNotInCompliance() {
    return Collections.unmodifiableCollection(pairsOnUnsupportedHardware);
  }

  @Override
  public String getErrorMessageKey() {
    return "IWNR5514E";
  }

  /**
   * Orders pairs by source volume text alone and ignores the target; a pair with a null source
   * makes compare throw NullPointerException.
   */
  private static class SourceVolumeComparator implements Comparator<HSConfigPair> {
    @Override
    public int compare(final HSConfigPair pairA, final HSConfigPair pairB) {
      Volume sourceA = pairA.getSource();
      Volume sourceB = pairB.getSource();
      return sourceA.toString().compareTo(sourceB.toString());
    }
  }
}
