/*
 * Runs one cycle of ad content fetching, choosing which offering requests to make from the
 * AdCanvas display state and flags. Each request goes over the socket path or plain HTTP, and its
 * UTF-8 text is parsed by the shared worker. A successful parse is saved under a slot number and
 * followed by loadAdImages, which downloads the images named by the page entries. loadAdImages and
 * the item loop read request values, item ids and page entries from the static arrays declared
 * here. Every run ends by marking the intro done, clearing OfferingClient.workerStarted and
 * sending signal 1, even after an exception.
 */
import java.io.IOException;
import java.util.Vector;

// Fetches ad content pieces from the server and preloads their images.
public final class AdLoader implements Runnable
{
	/**
	 * Hold the latest main image of a type 1 or type 2 entry; each fetch overwrites them, so
	 * neither carries into the next saved record.
	 */
	private byte[] primaryImage = null;
	private byte[] secondaryImage = null;
	/**
	 * Raw text of each individual offering request, set to empty when the server returned nothing.
	 */
	private String topText;
	private String bottomText;
	private String centerText;
	private String promoText;
	private String sideText;
	private String footerText;
	// request values of the current cycle:
	//   [0] = ad number sent as "ca", [6] = number of page entries
	public static String[] requestArgs = new String[8];
	public static String[] itemIds;       // item ids, each requested as "in"
	public static Vector[] pageEntries;    // per entry: a Vector whose first element holds type, image id and aux id
	public static String[] extraNames;
	public static int offset;
	public static int segmentStart;
	/**
	 * Image list for one saveMediaRecord call, rebuilt as a new Vector for each entry that yields
	 * at least one image.
	 */
	private Vector pendingImages;
	private byte[] auxImage = null;

	public final void run()
	{
		try
		{
			// First branch: display state 1 while keepRunning is set or finished is not. The
			// online flag !autoAdvance || keepRunning || !finished is therefore always true here,
			// because its last two terms already hold.
			if ((AdCanvas.displayState == 1) && (AdCanvas.keepRunning || !AdCanvas.finished))
			{
				// Offering index -1 goes first, with slot 8 and content state 2. Index 0 follows,
				// with slot 7 and content state 1. Both use the ad number in
				// OfferingClient.nextFields[0].
				String[] args = buildParams(OfferingClient.nextFields[0], "-1");
				byte[] response;
				// socketSupport 1 posts through the worker's socket path to baseUrl; any other
				// value uses OfferingClient.httpRequest against serverUrl. Both send an empty
				// body.
				if (AdCanvas.socketSupport == 1)
				{
					response = AdCanvas.worker.socketPost(
						AdCanvas.buildUrl(OfferingClient.baseUrl + AdCanvas.offeringPage, args, false), "");
				} else
				{
					response = OfferingClient.httpRequest(
						AdCanvas.buildUrl(OfferingClient.serverUrl + AdCanvas.offeringPage, args, false), "");
				}
				// A null response leaves the text empty, and that empty text is still handed to
				// parseOffers.
				topText = "";
				if (response != null)
				{
					topText = new String(response, "UTF-8");
				}
				// On a successful parse the text is saved and its images are fetched. Otherwise an
				// empty record is written under the same slot, so the slot is written in both
				// cases.
				if (AdCanvas.worker.parseOffers(topText, false, true))
				{
					AdCanvas.worker.saveRecord(!AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished, topText, 8);
					loadAdImages(2, !AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished);
				} else
				{
					AdCanvas.worker.saveRecord(!AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished, "", 8);
				}
				args = buildParams(OfferingClient.nextFields[0], "0");
				if (AdCanvas.socketSupport == 1)
				{
					response = AdCanvas.worker.socketPost(
						AdCanvas.buildUrl(OfferingClient.baseUrl + AdCanvas.offeringPage, args, false), "");
				} else
				{
					response = OfferingClient.httpRequest(
						AdCanvas.buildUrl(OfferingClient.serverUrl + AdCanvas.offeringPage, args, false), "");
				}
				bottomText = "";
				if (response != null)
				{
					bottomText = new String(response, "UTF-8");
				}
				if (AdCanvas.worker.parseOffers(bottomText, false, true))
				{
					AdCanvas.worker.saveRecord(!AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished, bottomText, 7);
					loadAdImages(1, !AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished);
				} else
				{
					AdCanvas.worker.saveRecord(!AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished, "", 7);
				}
			} else if ((AdCanvas.displayState == 1) && AdCanvas.soundMuted)
			{
				// Ad number 0 with offering index 0 is parsed with its first flag true, unlike
				// every other request here. It is saved in slot 6 with content state 0.
				String[] args = buildParams("0", "0");
				byte[] response;
				if (AdCanvas.socketSupport == 1)
				{
					response = AdCanvas.worker.socketPost(
						AdCanvas.buildUrl(OfferingClient.baseUrl + AdCanvas.offeringPage, args, false), "");
				} else
				{
					response = OfferingClient.httpRequest(
						AdCanvas.buildUrl(OfferingClient.serverUrl + AdCanvas.offeringPage, args, false), "");
				}
				promoText = "";
				if (response != null)
				{
					promoText = new String(response, "UTF-8");
				}
				if (AdCanvas.worker.parseOffers(promoText, true, true))
				{
					AdCanvas.worker.saveRecord(!AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished, promoText, 6);
					loadAdImages(0, !AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished);
				} else
				{
					AdCanvas.worker.saveRecord(!AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished, "", 6);
				}
				// fetch images individually from the offering list
				Vector imageResponses = new Vector();
				for (int offerIdx = 0; offerIdx < itemIds.length; offerIdx++)
				{
					args = (new String[] {"cn", AdCanvas.contentName, "ca", requestArgs[0], "in", itemIds[offerIdx], "w", AdCanvas.widthText, "h", AdCanvas.heightText});
					if (AdCanvas.socketSupport == 1)
					{
						response = AdCanvas.worker.socketPost(
							AdCanvas.buildUrl(OfferingClient.baseUrl + AdCanvas.mediaPage, args, false), "");
					} else
					{
						response = OfferingClient.httpRequest(
							AdCanvas.buildUrl(OfferingClient.serverUrl + AdCanvas.mediaPage, args, false), "");
					}
					imageResponses.insertElementAt(response, offerIdx);
				}
				// saveImages is skipped when there are no item ids. Its flag !autoAdvance ||
				// keepRunning equals !autoAdvance in this branch, because keepRunning is false.
				if (itemIds.length != 0)
				{
					AdCanvas.worker.saveImages(imageResponses, !AdCanvas.autoAdvance || AdCanvas.keepRunning);
				}

				// Then comes the same -1 and 0 offering pair as the first branch, but for the ad
				// number in requestArgs[0], reusing slots 8 and 7 and content states 2 and 1.
				args = buildParams(requestArgs[0], "-1");
				if (AdCanvas.socketSupport == 1)
				{
					response = AdCanvas.worker.socketPost(
						AdCanvas.buildUrl(OfferingClient.baseUrl + AdCanvas.offeringPage, args, false), "");
				} else
				{
					response = OfferingClient.httpRequest(
						AdCanvas.buildUrl(OfferingClient.serverUrl + AdCanvas.offeringPage, args, false), "");
				}
				footerText = "";
				if (response != null)
				{
					footerText = new String(response, "UTF-8");
				}
				if (AdCanvas.worker.parseOffers(footerText, false, true))
				{
					AdCanvas.worker.saveRecord(!AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished, footerText, 8);
					loadAdImages(2, !AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished);
				} else
				{
					AdCanvas.worker.saveRecord(!AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished, "", 8);
				}
				args = buildParams(requestArgs[0], "0");
				if (AdCanvas.socketSupport == 1)
				{
					response = AdCanvas.worker.socketPost(
						AdCanvas.buildUrl(OfferingClient.baseUrl + AdCanvas.offeringPage, args, false), "");
				} else
				{
					response = OfferingClient.httpRequest(
						AdCanvas.buildUrl(OfferingClient.serverUrl + AdCanvas.offeringPage, args, false), "");
				}
				sideText = "";
				if (response != null)
				{
					sideText = new String(response, "UTF-8");
				}
				if (AdCanvas.worker.parseOffers(sideText, false, true))
				{
					AdCanvas.worker.saveRecord(!AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished, sideText, 7);
					loadAdImages(1, !AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished);
				} else
				{
					AdCanvas.worker.saveRecord(!AdCanvas.autoAdvance || AdCanvas.keepRunning || !AdCanvas.finished, "", 7);
				}
			} else if (AdCanvas.displayState == 1 && !AdCanvas.soundMuted)
			{
				// Display state 1 with keepRunning false, finished true and sound not muted. It
				// makes the same two requests as the first branch, but the online flag is
				// autoAdvance itself.
				String[] args = buildParams(OfferingClient.nextFields[0], "-1");
				byte[] response;
				if (AdCanvas.socketSupport == 1)
				{
					response = AdCanvas.worker.socketPost(
						AdCanvas.buildUrl(OfferingClient.baseUrl + AdCanvas.offeringPage, args, false), "");
				} else
				{
					response = OfferingClient.httpRequest(
						AdCanvas.buildUrl(OfferingClient.serverUrl + AdCanvas.offeringPage, args, false), "");
				}
				topText = "";
				if (response != null)
				{
					topText = new String(response, "UTF-8");
				}
				if (AdCanvas.worker.parseOffers(topText, false, true))
				{
					AdCanvas.worker.saveRecord(AdCanvas.autoAdvance, topText, 8);
					loadAdImages(2, AdCanvas.autoAdvance);
				} else
				{
					AdCanvas.worker.saveRecord(AdCanvas.autoAdvance, "", 8);
				}
				args = buildParams(OfferingClient.nextFields[0], "0");
				if (AdCanvas.socketSupport == 1)
				{
					response = AdCanvas.worker.socketPost(
						AdCanvas.buildUrl(OfferingClient.baseUrl + AdCanvas.offeringPage, args, false), "");
				} else
				{
					response = OfferingClient.httpRequest(
						AdCanvas.buildUrl(OfferingClient.serverUrl + AdCanvas.offeringPage, args, false), "");
				}
				bottomText = "";
				if (response != null)
				{
					bottomText = new String(response, "UTF-8");
				}
				if (AdCanvas.worker.parseOffers(bottomText, false, true))
				{
					AdCanvas.worker.saveRecord(AdCanvas.autoAdvance, bottomText, 7);
					loadAdImages(1, AdCanvas.autoAdvance);
				} else
				{
					AdCanvas.worker.saveRecord(AdCanvas.autoAdvance, "", 7);
				}
			} else if (AdCanvas.displayState == 3)
			{
				// Display state 3 makes one request for the ad number and offering index in
				// nextFields[0] and [1], saved in slot 9 with content state 3. Any other state
				// makes no request but still reaches the completion steps below.
				String[] args = buildParams(OfferingClient.nextFields[0], OfferingClient.nextFields[1]);
				byte[] response;
				if (AdCanvas.socketSupport == 1)
				{
					response = AdCanvas.worker.socketPost(
						AdCanvas.buildUrl(OfferingClient.baseUrl + AdCanvas.offeringPage, args, false), "");
				} else
				{
					response = OfferingClient.httpRequest(
						AdCanvas.buildUrl(OfferingClient.serverUrl + AdCanvas.offeringPage, args, false), "");
				}
				centerText = "";
				if (response != null)
				{
					centerText = new String(response, "UTF-8");
				}
				if (AdCanvas.worker.parseOffers(centerText, false, true))
				{
					AdCanvas.worker.saveRecord(AdCanvas.autoAdvance, centerText, 9);
					loadAdImages(3, AdCanvas.autoAdvance);
				} else
				{
					AdCanvas.worker.saveRecord(AdCanvas.autoAdvance, "", 9);
				}
			}
			AdCanvas.introDone = true;
			// pollCount rises only while it is below 2, so it stops at 2. Starting from 0, the
			// first state 1 run saves status at 1, the second at 2, and later runs leave it
			// unchanged.
			if ((AdCanvas.displayState == 1) && AdCanvas.pollCount < 2)
			{
				AdCanvas.pollCount++;
				OfferingClient.saveStatus();
			}
			// workerStarted is cleared before signal 1 is sent, on both the normal and the
			// exception path.
			OfferingClient.workerStarted = false;
			AdCanvas.getInstance().notifySignal(1);
		} catch (Exception e)
		{
			AdCanvas.introDone = true;
			OfferingClient.workerStarted = false;
			AdCanvas.getInstance().notifySignal(1);
		}
	}

	/**
	 * Clears the shared arrays, but not offset or segmentStart. They must be set again before a
	 * run reads them, since a null array there throws and ends the run through its catch path.
	 */
	public static void reset()
	{
		itemIds = null;
		extraNames = null;
		requestArgs = null;
		pageEntries = null;
	}

	// Downloads the image and, when given, the aux image of each page entry
	// and hands them to the worker. Type 1 entries with image id "-1" are skipped.
	private void loadAdImages(int contentState, boolean isOnline) throws IOException
	{
		// requestArgs[6] gives the entry count. It must be numeric and no larger than pageEntries,
		// or the loop throws. Entry fields are strings: index 0 is the type, 2 the image id and 3
		// the aux id.
		int entryCount = Integer.parseInt(requestArgs[6]);
		for (int offerIdx = 0; offerIdx < entryCount; offerIdx++)
		{
			Vector entryData = (Vector)pageEntries[offerIdx].elementAt(0);
			// Cleared for each entry so an earlier entry's aux image is never listed again.
			auxImage = null;
			byte[] response;
			String[] imageArgs;
			// Types other than 1 and 2 fetch nothing.
			switch (Integer.valueOf((String)entryData.elementAt(0)).intValue())
			{
			case 1:
				if (entryData.elementAt(2).equals("-1"))
				{
					break;
				}
				// The main image is requested as "ii". An aux id other than "-1" is requested as
				// "ai". Both come from the media page with the current ad number and screen size.
				imageArgs = (new String[] {"cn", AdCanvas.contentName, "ca", requestArgs[0], "ii", (String)entryData.elementAt(2), "w", AdCanvas.widthText, "h", AdCanvas.heightText});
				if (AdCanvas.socketSupport == 1)
				{
					response = AdCanvas.worker.socketPost(
						AdCanvas.buildUrl(OfferingClient.baseUrl + AdCanvas.mediaPage, imageArgs, false), "");
				} else
				{
					response = OfferingClient.httpRequest(
						AdCanvas.buildUrl(OfferingClient.serverUrl + AdCanvas.mediaPage, imageArgs, false), "");
				}
				primaryImage = response;
				if(!entryData.elementAt(3).equals("-1"))
				{
					imageArgs = (new String[] {"cn", AdCanvas.contentName, "ca", requestArgs[0], "ai", (String)entryData.elementAt(3), "w", AdCanvas.widthText, "h", AdCanvas.heightText});
					if (AdCanvas.socketSupport == 1)
					{
						response = AdCanvas.worker.socketPost(
							AdCanvas.buildUrl(OfferingClient.baseUrl + AdCanvas.mediaPage, imageArgs, false), "");
					} else
					{
						response = OfferingClient.httpRequest(
							AdCanvas.buildUrl(OfferingClient.serverUrl + AdCanvas.mediaPage, imageArgs, false), "");
					}
					auxImage = response;
				}
				// Only non-null images are listed, main before aux, and nothing is saved when both
				// are null. Example: main fetched and aux id "-1" gives a one-element list.
				if ((primaryImage != null) || (auxImage != null))
				{
					pendingImages = new Vector();
					if (primaryImage != null)
					{
						pendingImages.addElement(primaryImage);
					}
					if (auxImage != null)
					{
						pendingImages.addElement(auxImage);
					}
					// Entry index 0 passes true to saveMediaRecord; all later entries pass false.
					if (offerIdx == 0)
					{
						AdCanvas.worker.saveMediaRecord(isOnline, contentState, true, pendingImages);
					} else
					{
						AdCanvas.worker.saveMediaRecord(isOnline, contentState, false, pendingImages);
					}
				}
				break;
			case 2:
				// Unlike type 1, a type 2 entry has no "-1" check on its image id, so its image is
				// always requested.
				imageArgs = (new String[] {"cn", AdCanvas.contentName, "ca", requestArgs[0], "ii", (String)entryData.elementAt(2), "w", AdCanvas.widthText, "h", AdCanvas.heightText});
				if (AdCanvas.socketSupport == 1)
				{
					response = AdCanvas.worker.socketPost(
						AdCanvas.buildUrl(OfferingClient.baseUrl + AdCanvas.mediaPage, imageArgs, false), "");
				} else
				{
					response = OfferingClient.httpRequest(
						AdCanvas.buildUrl(OfferingClient.serverUrl + AdCanvas.mediaPage, imageArgs, false), "");
				}
				secondaryImage = response;
				if (!entryData.elementAt(3).equals("-1"))
				{
					imageArgs = (new String[] {"cn", AdCanvas.contentName, "ca", requestArgs[0], "ai", (String)entryData.elementAt(3), "w", AdCanvas.widthText, "h", AdCanvas.heightText});
					if (AdCanvas.socketSupport == 1)
					{
						response = AdCanvas.worker.socketPost(
							AdCanvas.buildUrl(OfferingClient.baseUrl + AdCanvas.mediaPage, imageArgs, false), "");
					} else
					{
						response = OfferingClient.httpRequest(
							AdCanvas.buildUrl(OfferingClient.serverUrl + AdCanvas.mediaPage, imageArgs, false), "");
					}
					auxImage = response;
				}
				if ((secondaryImage != null) || (auxImage != null))
				{
					pendingImages = new Vector();
					if (secondaryImage != null)
					{
						pendingImages.addElement(secondaryImage);
					}
					if (auxImage != null)
					{
						pendingImages.addElement(auxImage);
					}
					if (offerIdx == 0)
					{
						AdCanvas.worker.saveMediaRecord(isOnline, contentState, true, pendingImages);
					} else
					{
						AdCanvas.worker.saveMediaRecord(isOnline, contentState, false, pendingImages);
					}
				}
				break;
			}
		}
	}

	/**
	 * Returns alternating key and value pairs: content name, currentFields[0] as "s", the ad
	 * number, the offering index, a fixed "v" value, width, height and client id.
	 */
	private static String[] buildParams(String adNumber, String offeringIdx)
	{
		return (new String[] {"cn", AdCanvas.contentName, "s", OfferingClient.currentFields[0], "ca", adNumber, "oi", offeringIdx, "v", "189722", "w", AdCanvas.widthText, "h", AdCanvas.heightText, "ci", AdCanvas.clientId});
	}
}
