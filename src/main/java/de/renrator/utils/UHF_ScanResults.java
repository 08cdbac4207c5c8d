package de.renrator.utils;

import java.util.List;

/**
 * The tags found by one UHF inventory.
 */
public class UHF_ScanResults
{
	private final List<UHF_TagScanInfo> foundTags;

	public UHF_ScanResults(List<UHF_TagScanInfo> tags)
	{
		foundTags = tags;
	}

	public int getFoundTagsCount()
	{
		return foundTags.size();
	}

	/**
	 * @return the list itself, so callers may sort it
	 */
	public List<UHF_TagScanInfo> getFoundTags()
	{
		return foundTags;
	}
}
