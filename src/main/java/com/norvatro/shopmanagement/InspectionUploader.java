/*
 * Builds a multipoint inspection report from the local database, uploads it, and hands the
 * resulting short link to the customer by the chosen share route. generateAndShareInspection
 * chains callbacks in this order: header query, detail query, JSON upload, record update, link
 * shortening, two note inserts, then shareInspection. generateAndShareInspectionOld follows the
 * same chain but starts from the shop phone and uploads XML. shareInspection reads customer
 * details into fields that replaceWildcards later substitutes into a message template. A progress
 * dialog stays up until the short link arrives or errorMessage dismisses it.
 */
package com.norvatro.shopmanagement;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import net.casper.data.model.CDataRowSet;
import net.casper.data.model.CRowMetaData;

public class InspectionUploader
{
	/**
	 * Picks the branch shareInspection takes once the link is ready.
	 */
	public enum ShareType
	{ CHOOSER, MESSAGE_MANAGER, EMAIL, BROWSER }
	private Context context;
	private String mpiID;
	/**
	 * Digits of the shop phone, set by the first query of the older flow; empty means the lookup
	 * found nothing and the flow stops.
	 */
	private String shopPhone = "";
	/**
	 * Kept as a field so errorMessage and the success callbacks, which run later, can dismiss the
	 * same dialog.
	 */
	private Dialog uploadDialog;

	/**
	 * These five values are filled by shareInspection's details query and read by
	 * replaceWildcards; they stay empty when that query returns no row.
	 */
	private String customer = "";
	private String vehicle = "";
	private String ordernumber = "";
	private String email = "";
	private String reporttitle = "";
	private ShareType shareType;

	/**
	 * Only stores its arguments; no work starts until one of the generate methods is called.
	 */
	public InspectionUploader(Context context, String mpiID, ShareType shareType)
	{
		this.context = context;
		this.mpiID = mpiID;
		this.shareType = shareType;
	}

	/**
	 * Called with the shortened link. It first loads customer, vehicle, order number, email and
	 * report title for this inspection, then acts on shareType inside the same callback, so the
	 * EMAIL and MESSAGE_MANAGER branches see those values.
	 */
	private void shareInspection(final String link)
	{
		//execute query
		SQLHelper sqlHelper = new SQLHelper(context);
		sqlHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener()
		{
			@Override
			public void onQueryComplete(CDataRowSet cdRowSet)
			{
				//get results
				try
				{
					// Only the first row is read; read errors are swallowed, so the share still
					// goes ahead with whatever fields were set.
					if(cdRowSet.next())
					{
						customer = cdRowSet.getString("customer");
						vehicle = cdRowSet.getString("vehicle");
						ordernumber = cdRowSet.getString("ordernumber");
						email = cdRowSet.getString("email");
						reporttitle = cdRowSet.getString("reporttitle");
					}
				}
				catch(Exception ex)
				{

				}

				// shareType must not be null, because switching on a null enum throws outside the
				// try.
				switch(shareType)
				{
					case BROWSER:
					{
						// Opens the link in whatever app handles viewing it.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(link));
						context.startActivity(intent);
						break;
					}

					case CHOOSER:
					{
						//Make intent
						Intent intent = new Intent(Intent.ACTION_SEND);
						// Sends the bare link as plain text with a fixed subject through the
						// system chooser, with no template.
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, "Your MultiPoint Inspection");
						intent.putExtra(Intent.EXTRA_TEXT, link);
						//build intent chooser
						context.startActivity(Intent.createChooser(intent, "Share via"));
						break;
					}

					case EMAIL:
					{
						// Loads the message template first; the mail is addressed to the email
						// read above.
						SQLHelper emailHelper = new SQLHelper(context);
						emailHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener()
						{
							@Override
							public void onQueryComplete(CDataRowSet templateRowSet)
							{
								String returnString = replaceWildcards(templateRowSet, link);
								// An empty result means there was no template row or the template
								// had no [URL] placeholder, so the bare link is sent instead.
								if(returnString.equals(""))
									returnString = link;

								// A mailto URI with a null fragment, whose recipient is the
								// customer email.
								Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
										"mailto", email, null));
								intent.putExtra(Intent.EXTRA_SUBJECT, "Your Inspection");
								intent.putExtra(Intent.EXTRA_TEXT, returnString);
								context.startActivity(Intent.createChooser(intent, "Send email..."));
							}
						});

						emailHelper.fill(String.format(context.getString(R.string.sql_select_shared_setting), "BOT.Mobile.MPI.TextTemplate"));
						break;
					}

					case MESSAGE_MANAGER:
					{
						// Uses the same template lookup as EMAIL, then passes the finished text
						// and the inspection ID to TextMessageActivity.
						SQLHelper textHelper = new SQLHelper(context);
						textHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener()
						{
							@Override
							public void onQueryComplete(CDataRowSet templateRowSet)
							{
								String returnString = replaceWildcards(templateRowSet, link);
								if(returnString.equals(""))
									returnString = link;

								//start intent
								Bundle extras = new Bundle();
								extras.putString("MPIID", mpiID);
								extras.putString("MessageText", returnString);
								Intent textMessageIntent = new Intent(context, TextMessageActivity.class);
								//add extras
								textMessageIntent.putExtras(extras);
								//start activity
								context.startActivity(textMessageIntent);
							}
						});
						textHelper.fill(String.format(context.getString(R.string.sql_select_shared_setting), "BOT.Mobile.MPI.TextTemplate"));
						break;
					}
				}
			}
		});

		// This details query runs first, and its callback drives every share route.
		String query = String.format(context.getString(R.string.sql_select_mpi_share_details), mpiID);
		sqlHelper.fill(query);
	}

	/**
	 * Consumes the first row of the template result and returns its value with [URL], [TITLE],
	 * [CUSTOMER], [VEHICLE] and [ORDERNUMBER] replaced by the link and the fields from
	 * shareInspection. It returns an empty string when there is no row, no [URL] placeholder, or
	 * an error. Example: template "Report for [VEHICLE]: [URL]" with vehicle "2012 Sedan" and link
	 * L gives "Report for 2012 Sedan: L".
	 */
	private String replaceWildcards(CDataRowSet cdRowSet, String link)
	{
		String returnString = "";
		try
		{
			if(cdRowSet.next())
			{
				String value = "";
				value = cdRowSet.getString("value");
				// A template without [URL] is not used at all, so together with the callers'
				// fallback the link always reaches the message.
				if(value.contains("[URL]"))
				{
					returnString = cdRowSet.getString("value");
					returnString = returnString.replace("[URL]", link);
					returnString = returnString.replace("[TITLE]", reporttitle);
					returnString = returnString.replace("[CUSTOMER]", customer);
					returnString = returnString.replace("[VEHICLE]", vehicle);
					returnString = returnString.replace("[ORDERNUMBER]", ordernumber);
				}
			}
		}
		catch(Exception ex)
		{
		}
		return returnString;
	}

	/**
	 * Older flow: reads the shop phone, builds an XML document from the header and detail queries,
	 * and posts it as application/xml. The rest of the chain matches generateAndShareInspection.
	 */
	public void generateAndShareInspectionOld()
	{
		//show dialog
		uploadDialog = new Dialog(context, R.style.AppDialogTheme);
		uploadDialog.setTitle(context.getResources().getString(R.string.app_name));
		uploadDialog.setContentView(R.layout.dialog_download);
		TextView description = (TextView)uploadDialog.findViewById(R.id.DescriptionTextView);
		description.setText("Generating Report...");
		// Not cancelable, so the user waits until a success callback or errorMessage dismisses it.
		uploadDialog.setCancelable(false);
		uploadDialog.show();

		SQLHelper phoneHelper = new SQLHelper(context);
		phoneHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener()
		{
			@Override
			public void onQueryComplete(CDataRowSet results)
			{
				try
				{
					// Strips every non-digit, so (555) 123-4567 becomes 5551234567.
					if(results.next())
						shopPhone = results.getString("phonenum").replaceAll("[\\D]", "");
				}
				catch(Exception ex)
				{
				}

				// Without a phone number the header query cannot be built, so the flow ends here
				// with the error toast.
				if(shopPhone.equals(""))
				{
					errorMessage();
					return;
				}

				SQLHelper headerHelper = new SQLHelper(context);
				headerHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener()
				{
					@Override
					public void onQueryComplete(final CDataRowSet headerRowSet)
					{

						//create string for upload
						StringBuilder sb = new StringBuilder();
						// The builder is captured by the detail callback below, which appends to
						// the same document.
						sb.append("<?xml version=\"1.0\" encoding=\"utf-16\"?><root>");

						//Write header to XML
						boolean headerOK = true;
						try
						{
							sb.append("<header>");
							//add header cdrowset to string
							if(headerRowSet.next())
							{
								CRowMetaData rowMetaData = headerRowSet.getMetaDefinition();
								int colCount = rowMetaData.getColumnCount();
								// Metadata columns are numbered from 1, so the loop runs 1 through
								// colCount inclusive.
								for(int col = 1; col < colCount + 1; col++)
								{
									String column = rowMetaData.getColumnName(col);
									// Columns whose value is null are left out. Each kept value
									// goes through Utilities.FormatXML and is wrapped in an
									// element named after the column, so column Odometer with
									// 50000 gives <Odometer>50000</Odometer>.
									if(headerRowSet.getString(column) != null && headerRowSet.getString(column) != "")
									{
										sb.append("<" + column + ">");
										sb.append(Utilities.FormatXML(headerRowSet.getString(column)));
										sb.append("</" + column + ">");
									}
								}
							}
							sb.append("</header>");
							// The details element is opened here and closed in the detail
							// callback.
							sb.append("<details>");
						}
						catch(Exception ex)
						{
							errorMessage();
							// Stops the chain: no detail query or upload runs after a header
							// failure.
							headerOK = false;
						}

						//Only continue if header was written OK
						if(headerOK)
						{
							//get values for details
							SQLHelper detailsHelper = new SQLHelper(context);
							detailsHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener()
							{
								@Override
								public void onQueryComplete(CDataRowSet detailRowSet)
								{
									// Column metadata is read once and reused for every detail
									// row.
									CRowMetaData rowMetaData = detailRowSet.getMetaDefinition();
									int colCount = rowMetaData.getColumnCount();

									boolean detailsOK = true;
									try
									{
										while(detailRowSet.next())
										{
											//add detail rows to the upload string
											sb.append("<detailitem>");
											for(int col = 1; col < colCount + 1; col++)
											{
												String column = rowMetaData.getColumnName(col);
												if(detailRowSet.getString(column) != null && detailRowSet.getString(column) != "")
												{
													sb.append("<" + column + ">");
													sb.append(Utilities.FormatXML(detailRowSet.getString(column)));
													sb.append("</" + column + ">");
												}
											}
											// One detailitem element per detail row, with the same
											// per-column rules as the header.
											sb.append("</detailitem>");
										}
									}
									catch(Exception ex)
									{
										errorMessage();
										detailsOK = false;
									}

									//write closing tags and terminate string
									sb.append("</details>");
									sb.append("</root>");

									//Only continue if details were written OK
									if(detailsOK)
									{
										//upload
										String uploadString = sb.toString();
										HttpHelper httpHelper = new HttpHelper(context);
										httpHelper.setRequestCompleteListener(new HttpHelper.OnRequestCompleteListener()
										{
											@Override
											public void onRequestComplete(String inspectionid)
											{
												// The reply body is taken as the new inspection ID;
												// an empty reply counts as failure.
												if(!inspectionid.equals(""))
													//we have a valid inspectionid
												{
													//make link
													String link = "https://inspections.example/inspection.aspx?inspectionid=" + inspectionid;
													//shorten
													UrlShortener shortener = new UrlShortener(context, UrlShortener.ShortenType.BOLTON);
													shortener.setRequestCompleteListener(new UrlShortener.OnRequestCompleteListener()
													{
														@Override
														public void onRequestComplete(String shortUrl)
														{
															if(shortUrl != null && !shortUrl.equals(""))
															{
																//close dialog
																if(uploadDialog != null)
																	uploadDialog.dismiss();
																// The same report note is inserted twice, once
																// tagged RO and once ERO, before sharing.
																SQLHelper sqlHelper = new SQLHelper(context);
																String msgText = context.getResources().getString(R.string.sql_insert_note_for_mpi);
																msgText = String.format(msgText, mpiID, "MultiPoint Inspection Report: " + shortUrl, "RO");
																sqlHelper.execute(msgText, true);
																msgText = context.getResources().getString(R.string.sql_insert_note_for_mpi);
																msgText = String.format(msgText, mpiID, "MultiPoint Inspection Report: " + shortUrl, "ERO");
																sqlHelper.execute(msgText, true);
																shareInspection(shortUrl);
															}
															else
															{
																errorMessage();
															}
														}
													});
													shortener.shortenAsync(link);
												}
												else
												{
													errorMessage();
												}
											}
										});
										httpHelper.httpPostAsync(String.format("https://api.example/api/api.aspx?request=inspectionupload&productkey=%1$s", App.productKey), uploadString, "application/xml");
									}
									else
									{
										errorMessage();
									}
								}
							});
							//execute query
							String detailsQuery = String.format(context.getString(R.string.sql_select_mpi_xml_details), mpiID);
							detailsHelper.fill(detailsQuery);
						}
						else
						{
							errorMessage();
						}
					}
				});

				// The header query takes the inspection ID and the digits-only shop phone.
				String headerQuery = String.format(context.getString(R.string.sql_select_mpi_xml_header), mpiID, shopPhone);
				headerHelper.fill(headerQuery);
			}
		});

		//execute query
		String query = context.getString(R.string.sql_select_shop_phone);
		phoneHelper.fill(query);
	}

	/**
	 * Current flow: collects the inspection header and its points into an Inspection object,
	 * serializes it with Gson and posts it as JSON.
	 */
	public void generateAndShareInspection()
	{
		//show dialog
		uploadDialog = new Dialog(context, R.style.AppDialogTheme);
		uploadDialog.setTitle(context.getResources().getString(R.string.app_name));
		uploadDialog.setContentView(R.layout.dialog_download);
		// Uses TitleTextView of the dialog layout for the status text.
		TextView description = (TextView)uploadDialog.findViewById(R.id.TitleTextView);
		description.setText("Generating Report...");
		uploadDialog.setCancelable(false);
		uploadDialog.show();

		// Final so the nested callbacks can fill it; the header callback sets the top-level
		// fields, and the detail callback appends points before serializing.
		final Inspection inspection = new Inspection();

		SQLHelper mpiHelper = new SQLHelper(context);
		mpiHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener()
		{
			@Override
			public void onQueryComplete(CDataRowSet cdRowSet)
			{
				try
				{
					if(cdRowSet.next())
					{
						inspection.mPIID = cdRowSet.getInt("MPIID");
						inspection.title = SQLHelper.tryGetString(cdRowSet, "ReportTitle");
						inspection.odometer = SQLHelper.tryGetInt(cdRowSet, "Odometer");
						inspection.dateTimeStamp = SQLHelper.tryGetString(cdRowSet, "DateTimeStamp", "1900-01-01");

						// The nested customer, vehicle, workOrder, technician and serviceWriter
						// objects must already exist on a new Inspection, since their fields are
						// assigned without creating them.
						inspection.customer.customerID = SQLHelper.tryGetString(cdRowSet, "CustID");
						inspection.customer.firstName = SQLHelper.tryGetString(cdRowSet, "CustomerFirstName");
						inspection.customer.lastName = SQLHelper.tryGetString(cdRowSet, "CustomerLastName");
						inspection.customer.company = SQLHelper.tryGetString(cdRowSet, "CustomerCompany");

						inspection.vehicle.vehicleID = SQLHelper.tryGetString(cdRowSet, "VehicleID");
						inspection.vehicle.year = SQLHelper.tryGetString(cdRowSet, "VehicleYear");
						inspection.vehicle.make = SQLHelper.tryGetString(cdRowSet, "VehicleMake");
						inspection.vehicle.model = SQLHelper.tryGetString(cdRowSet, "VehicleModel");
						inspection.vehicle.vIN = SQLHelper.tryGetString(cdRowSet, "VIN");
						inspection.vehicle.license = SQLHelper.tryGetString(cdRowSet, "License");

						inspection.workOrder.workOrderID= SQLHelper.tryGetString(cdRowSet, "RepairOrderID");

						inspection.technician.employeeID = SQLHelper.tryGetString(cdRowSet, "TechnicianId");
						inspection.technician.name = SQLHelper.tryGetString(cdRowSet, "Technician");

						inspection.serviceWriter.employeeID = SQLHelper.tryGetString(cdRowSet, "ServiceWriterId");
						inspection.serviceWriter.name = SQLHelper.tryGetString(cdRowSet, "ServiceWriter");

						//get details
						SQLHelper detailHelper = new SQLHelper(context);
						// The detail query is only started after a header row is found, so no
						// header row means nothing is uploaded.
						detailHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener()
						{
							@Override
							public void onQueryComplete(CDataRowSet cdRowSet)
							{
								try
								{
									// Each detail row becomes one InspectionPoint appended to
									// inspection.inspectionPoints, in the order the query returns
									// them.
									while(cdRowSet.next())
									{
										Inspection.InspectionPoint inspectionPoint = new Inspection.InspectionPoint();
										inspectionPoint.mPIID = SQLHelper.tryGetInt(cdRowSet, "MPIID");
										inspectionPoint.mPIDetailID = SQLHelper.tryGetInt(cdRowSet, "MPIDetailID");
										inspectionPoint.description = SQLHelper.tryGetString(cdRowSet, "Description");
										inspectionPoint.category = SQLHelper.tryGetString(cdRowSet, "Category");
										inspectionPoint.monthInterval = SQLHelper.tryGetInt(cdRowSet, "MonthInterval");
										inspectionPoint.mileInterval = SQLHelper.tryGetInt(cdRowSet, "MileInterval");
										inspectionPoint.sequence = SQLHelper.tryGetInt(cdRowSet, "SequenceNo");
										inspectionPoint.groupName= SQLHelper.tryGetString(cdRowSet, "GroupName");
										inspectionPoint.recommendText= SQLHelper.tryGetString(cdRowSet, "RecommendText");
										inspectionPoint.note = SQLHelper.tryGetString(cdRowSet, "Note");
										inspectionPoint.decision = SQLHelper.tryGetInt(cdRowSet, "Decision");
										inspectionPoint.lastMiles= SQLHelper.tryGetInt(cdRowSet, "LastMiles");
										inspectionPoint.lastDate = SQLHelper.tryGetString(cdRowSet, "LastDate", "1900-01-01");
										inspectionPoint.milesPercent = SQLHelper.tryGetInt(cdRowSet, "MilesPercent");
										inspectionPoint.datePercent = SQLHelper.tryGetInt(cdRowSet, "DatePercent");
										inspectionPoint.finalPercent = SQLHelper.tryGetInt(cdRowSet, "FinalPercent");
										inspectionPoint.calculatedDecision= SQLHelper.tryGetInt(cdRowSet, "CalculatedDecision");

										inspection.inspectionPoints.add(inspectionPoint);
									}

									Gson gson = new Gson();

									// Serializes the whole object graph, header fields and all
									// points, into one JSON body.
									String json = gson.toJson(inspection);
									HttpHelper httpHelper = new HttpHelper(context);
									httpHelper.setRequestCompleteListener(new HttpHelper.OnRequestCompleteListener()
									{
										@Override
										public void onRequestComplete(String inspectionid)
										{
											if(!inspectionid.equals(""))
											//we have a valid inspectionid
											{
												//update mpi with inspectionid
												SQLHelper sqlHelper = new SQLHelper(context);
												// Stores the returned inspection ID on the local MPI
												// record before the link is built.
												String query = context.getResources().getString(R.string.sql_update_mpi_mpiunique);
												query = String.format(query, mpiID, inspectionid);
												sqlHelper.execute(query);

												//make link
												String link = "https://inspections.example/inspection.aspx?inspectionid=" + inspectionid;
												//shorten
												UrlShortener shortener = new UrlShortener(context, UrlShortener.ShortenType.BOLTON);
												shortener.setRequestCompleteListener(new UrlShortener.OnRequestCompleteListener()
												{
													@Override
													public void onRequestComplete(String shortUrl)
													{
														// A null or empty short link is treated as failure;
														// on success the dialog closes before the notes are
														// written and the share starts.
														if(shortUrl != null && !shortUrl.equals(""))
														{
															//close dialog
															if(uploadDialog != null)
																uploadDialog.dismiss();
															SQLHelper sqlHelper = new SQLHelper(context);
															String msgText = context.getResources().getString(R.string.sql_insert_note_for_mpi);
															msgText = String.format(msgText, mpiID, "MultiPoint Inspection Report: " + shortUrl, "RO");
															sqlHelper.execute(msgText, true);
															msgText = context.getResources().getString(R.string.sql_insert_note_for_mpi);
															msgText = String.format(msgText, mpiID, "MultiPoint Inspection Report: " + shortUrl, "ERO");
															sqlHelper.execute(msgText, true);
															// Hands over the short link, not the full one, so
															// notes and shared messages carry the same URL.
															shareInspection(shortUrl);
														}
														else
														{
															errorMessage();
														}
													}
												});
												shortener.shortenAsync(link);
											}
											else
											{
												errorMessage();
											}
										}
									});
									// Posts the JSON with the product key in the query string; the
									// listener above handles the reply.
									httpHelper.httpPostAsync(String.format("https://api.example/api/api.aspx?request=inspectionupload&productkey=%1$s", App.productKey), json, "application/json");

								}
								catch(Exception ex)
								{

								}
							}
						});
						String detailQuery = context.getResources().getString(R.string.sql_select_mpi_details_upload);
						detailQuery = String.format(detailQuery, mpiID);
						detailHelper.fill(detailQuery);
					}
				}
				catch(Exception ex)
				{

				}
			}
		});
		// The header query takes only the inspection ID; its callback starts the rest of the
		// chain.
		String query = context.getResources().getString(R.string.sql_select_mpi_header_upload);
		query = String.format(query, mpiID);
		mpiHelper.fill(query);
	}

	/**
	 * Shared failure path: closes the progress dialog if one was shown and shows a short toast.
	 */
	private void errorMessage()
	{
		if(uploadDialog != null)
			uploadDialog.dismiss();
		Toast.makeText(context, "There was a problem generating the inspection. . .", Toast.LENGTH_SHORT).show();
	}
}
