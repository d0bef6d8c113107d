package com.ibm.storage.csm.gui.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * For each subdirectory, copies only the variations that are not a prefix of another into
 * path\base\<subdirectory>.
 */
public class VariationPruner {
	
	public static void main(String[] args) {
		new VariationPruner("C:\\eWAS\\runtime\\win32\\eWAS\\profiles\\CSM\\variations");
	}
	
	public VariationPruner(String path) {
		File variationDir = new File (path);
		File[] subdirectories = variationDir.listFiles();
		
		for (File subdirectory : subdirectories) {
			if (subdirectory.isDirectory() && !subdirectory.getName().equals("base")) {
				ArrayList<String> variations = new ArrayList<String>();
				File[] variationFiles = subdirectory.listFiles();

				for (File variationFile : variationFiles) {
					//remove first part of string
					String variation = variationFile.getName().split(subdirectory.getName() + "_")[1];
					//remove last part of string
					variation = variation.split("T.var")[0];
					variations.add(variation);
				}
				
				ArrayList<String> prunedVariations = pruneVariations(variations);
				
				File newVariationDir = new File (path + "\\base\\" + subdirectory.getName());
				newVariationDir.mkdirs();
				
				// copy the pruned variation files into the base directory
				for (String prunedVar : prunedVariations) {
					prunedVar = subdirectory.getName() + "_" + prunedVar + "T.var";
					
					File input = new File(subdirectory.getPath() + "\\" + prunedVar);
					File output = new File(newVariationDir + "\\" + prunedVar);
					
					FileChannel in = null;
					FileChannel out = null;

					try {
						in = new FileInputStream(input).getChannel();
						out = new FileOutputStream(output).getChannel();
						// One transferFrom call copies the whole input, starting at position 0,
						// for in.size() bytes.
						out.transferFrom(in, 0, in.size());

					} catch (Exception e) {
						System.out.println(e);
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								System.out.println(e);
							}
						}

						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								System.out.println(e);
							}
						}
					}
				}
				System.out.println(subdirectory.getName() + ": " + prunedVariations.size());
			}
		}
	}
	
	/**
	 * Keeps only variations that are not a prefix of another. For ["1","12","3"], "12" replaces
	 * "1" and "3" is added, giving ["12","3"]. A list of zero or one entries is returned as it is.
	 */
	private ArrayList<String> pruneVariations(ArrayList<String> variations) {
		if (variations.size() <= 1)
			return variations;

		ArrayList<String> prunedVariations = new ArrayList<String>();
		
		for (String variation : variations) {
			boolean isUnique = true;
			for (String currentLong : prunedVariations) {
				// Equal-length strings are never compared, so duplicates are all kept.
				if (currentLong.length() == variation.length()) {
					// do nothing, can't compare equal size strings
				} else if (currentLong.length() < variation.length()) {
					if (isSubset(currentLong, variation)) {
						// replace the subset with the larger set
						prunedVariations.remove(currentLong);
						// This break is required. Removing while the for-each continues would
						// throw ConcurrentModificationException, and it also means at most one
						// shorter prefix is removed per variation.
						break; // break for loop
					}
				} else {
					if (isSubset(variation, currentLong)) {
						// variation is smaller than one of the currently longest
						// variations, so we don't need to do the rest of the ones in
						// the list
						isUnique = false;
						break; // break for loop
					}
				}
			}

			// if the variation is unique compared to all of the current longest variations
			if (isUnique) {
				prunedVariations.add(variation);
			}
		}
		
		return prunedVariations;
	}
	
	/**
	 * This is a prefix test only: "12" is a subset of "123" but not of "312".
	 */
	private boolean isSubset(String smaller, String larger) {
		if (larger.indexOf(smaller) == 0) {
			return true;
		}
		
		return false;
	}
}
