/*
 * Runs one configurable search step inside a panel's action runner and keeps the results in
 * memoryDataset, which other actions read through getValue. init turns a parameter list into one
 * of four modes: split a text value into fields, list files in fixed folders, query a local SQLite
 * table, or send a search to a remote server with a blocking or an asynchronous request. execute
 * picks the mode, and each path fills memoryDataset and then jumps to goToTrue when rows were
 * found or to goToFalse when none were. Asynchronous paths return FLOW_WAIT and finish in a
 * callback that jumps and calls appPanel.run to resume the panel. While notify sets isRefreshing,
 * the same paths refill the data but skip the jumps.
 */
package com.lannelix.lannelix;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both completion interfaces because makeCdsRequest registers this object as listener
 * on a CDSRequest2 or on a CDSServer, depending on LannelixUtils.newApi, and each reports back
 * through its own callback.
 */
public class ActionSearch implements Action, OnTaskCompleted, OnTaskCompleted2 {
	/**
	 * name is what getName returns and what error messages show; tableName is looked up again
	 * through appPanel.tableByName on every table search.
	 */
	public String name, tableName;
	/**
	 * Each static value is paired with an action value, and getValue0, getValue1 and getValue2
	 * pick one of the pair according to the matching useActionValue flag.
	 */
	private String goToTrue, goToFalse, goToError, staticValue, staticValue1,
			staticValue2, actionValue, actionValue1, actionValue2,
			multiSearchFunction, script, splitValue;
	/**
	 * multiSearch, split and files all come from the same integer parameter in init, so at most
	 * one of them is true; when none is, execute runs a single-value table search.
	 */
	private boolean createIfNotFound, ignoreError, stopOnError, split,
			beepOnNotFound, files, useActionValue, useActionValue1,
			useActionValue2, multiSearch, useScript, customFields;
	private MainActivity parent;
	/**
	 * Field names that the search compares against; init splits them on ";" and they go into the
	 * SQL WHERE clause or the server's columnId.
	 */
	private List<String> searchFields = new ArrayList<String>();
	/**
	 * Result columns built in init; only enabled entries are queried and turned into dataset
	 * columns.
	 */
	private List<RapField> fields = new ArrayList<RapField>();
	private List<SplitField> splitFields = new ArrayList<SplitField>();
	/**
	 * A value of 0 or less means no limit is sent to the server, and paging offsets are sent only
	 * when the limit is positive.
	 */
	public int limit = 0;
	/**
	 * Request timeout in milliseconds.
	 */
	private int timeout;
	/**
	 * A non-null value marks a paging request, so the dataset is not emptied and the new rows are
	 * appended to those already loaded.
	 */
	private ActionTable getMoreRowsTable = null;
	private MemoryDataset memoryDataset = new MemoryDataset();
	/**
	 * Last SQL or script text built by a search, reported by addCallStack.
	 */
	private String sql = "";
	public ActionScreen screen;
	public AppPanel appPanel;
	/**
	 * showDialog starts true and changes only when its parameter is set; showDialogLocal makes
	 * local queries run in searchLocalTableTask with a working dialog.
	 */
	private boolean showDialog = true, showDialogLocal = false,
			isRefreshing = false;
	public boolean notifyOnExecute = false;
	/**
	 * When set, the next execute walks through the rows already loaded instead of searching again.
	 */
	public boolean loopNext=false;

	public ActionSearch(MainActivity parent) {
		this.parent = parent;
	}

	/**
	 * Reads settings by fixed keys from pars; split mode returns early, so createIfNotFound and
	 * fields keep their defaults in that mode.
	 */
	public void init(List<String> pars) {
		tableName = LannelixUtils.asString("$0071", pars);
		searchFields = LannelixUtils.getList(LannelixUtils.asString("$0076", pars), ";");
		goToTrue = LannelixUtils.asString("$0077", pars);
		goToFalse = LannelixUtils.asString("$0078", pars);
		// One integer selects the mode: 1 multi-search, 2 split, 3 files, and any other value a
		// plain search.
		multiSearch = (LannelixUtils.asInteger("$0110", pars) == 1);
		split = (LannelixUtils.asInteger("$0110", pars) == 2);
		files = (LannelixUtils.asInteger("$0110", pars) == 3);
		ignoreError = LannelixUtils.asBoolean("$0217", pars);
		stopOnError = LannelixUtils.asBoolean("$0253", pars, true);
		beepOnNotFound = LannelixUtils.asBoolean("$0278", pars, false);
		goToError = LannelixUtils.asString("$0245", pars);
		// The parameter is in seconds, for example 30 becomes 30000 ms.
		timeout = LannelixUtils.asInteger("$0340", pars) * 1000;
		limit = LannelixUtils.asInteger("$0362", pars);
		// An empty parameter keeps the default true instead of being read as false.
		if (!LannelixUtils.asString("$0166", pars).equals(""))
			showDialog = LannelixUtils.asBoolean("$0166", pars);
		showDialogLocal = LannelixUtils.asBoolean("$0180", pars);

		if (split) {
			splitValue = LannelixUtils.asString("$0112", pars);
			// Split definitions are joined by the character with code 1, not by ";" like the other
			// lists.
			List<String> splitEntries = LannelixUtils.getList2(
					LannelixUtils.asString("$0111", pars),
					Character.toString((char) 1));

			// Each split field takes a group of five entries, and the first entry of each group is
			// not read. Integer division drops an incomplete trailing group, so 12 entries give
			// two fields and the last two entries are ignored.
			for (int i = 0; i < splitEntries.size() / 5; i++) {
				SplitField sf = new SplitField();
				sf.Name = splitEntries.get((i * 5) + 1);
				sf.Separator = splitEntries.get((i * 5) + 2);
				// Dec "1" means Separator holds a decimal character code, which execute turns into
				// the actual character.
				sf.Dec = splitEntries.get((i * 5) + 3).equals("1");
				sf.Del = splitEntries.get((i * 5) + 4).equals("1");
				splitFields.add(sf);
			}
			return;
		}

		if (files) {
			// In files mode staticValue is the file name pattern that findFilesInFolder matches
			// against.
			staticValue = LannelixUtils.asString("$0073", pars);
		} else {
			// Multi-search and single search read the value keys into different fields, and their
			// script flags and scripts come from different keys.
			if (multiSearch) {
				useActionValue1 = LannelixUtils.asBoolean("$0074", pars);
				useActionValue2 = LannelixUtils.asBoolean("$0107", pars);
				actionValue1 = LannelixUtils.asString("$0075", pars);
				actionValue2 = LannelixUtils.asString("$0108", pars);
				staticValue1 = LannelixUtils.asString("$0073", pars);
				staticValue2 = LannelixUtils.asString("$0106", pars);
				multiSearchFunction = LannelixUtils.asString("$0109", pars);
				useScript = LannelixUtils.asBoolean("$0114", pars);
				script = LannelixUtils.asString("$0116", pars);
				customFields = LannelixUtils.asBoolean("$0229", pars);
			} else {
				useActionValue = LannelixUtils.asBoolean("$0074", pars);
				staticValue = LannelixUtils.asString("$0073", pars);
				actionValue = LannelixUtils.asString("$0075", pars);
				useScript = LannelixUtils.asBoolean("$0113", pars);
				script = LannelixUtils.asString("$0115", pars);
				customFields = LannelixUtils.asBoolean("$0229", pars);
			}
		}

		createIfNotFound = LannelixUtils.asBoolean("$0089", pars);

		// Result fields come in groups of four: entry 0 is the enabled flag ("1"), entry 1 the
		// display name and entry 3 the local name; entry 2 is not read. With 9 entries two fields
		// are built.
		List<String> fieldEntries = LannelixUtils.getList(
				LannelixUtils.asString("$0027", pars), ";");
		for (int i = 0; i < fieldEntries.size() / 4; i++) {
			RapField f = new RapField();
			f.localName = fieldEntries.get((i * 4) + 3);
			f.displayName = fieldEntries.get((i * 4) + 1);
			f.enabled = fieldEntries.get((i * 4)).equals("1");
			fields.add(f);
		}
	}

	@Override
	public int execute(Runner runner) {
		try {

			// Moves one row forward through the loaded dataset. With 3 records and the current
			// record at 1 it moves to 2 and jumps to goToTrue; at record 2, the last, it jumps to
			// goToFalse without moving.
			if (loopNext) {
				loopNext=false;
				if (memoryDataset.currentRecord < (memoryDataset.getRecordCount() - 1)) {
					memoryDataset.next();
					runner.goToAction(goToTrue);
				}
				else 
				runner.goToAction(goToFalse);
				return FLOW_CONTINUE;
				// SPLIT
			} else if (split) {
				// Columns are rebuilt on every run, and the split always yields exactly one
				// record.
				memoryDataset.empty();

				for (int i = 0; i < splitFields.size(); i++)
					memoryDataset.addColumn(splitFields.get(i).Name, "", "TEXT");
				// The source text is read from another action through appPanel.
				String txt = appPanel.getActionValue(splitValue), stopChar;
				int pos, offset = 0;
				MemoryRecord record = new MemoryRecord();
				
				for (int i = 0; i < splitFields.size(); i++) {
					// search
					if (splitFields.get(i).Dec)
						stopChar = Character.toString((char) Integer.parseInt(splitFields.get(i).Separator));
					else
						stopChar = splitFields.get(i).Separator;
					
					// When the previous separator was kept, the remaining text starts with it, so
					// the search begins at index 1 to skip it.
					if (offset != 0)
						pos = txt.indexOf(stopChar, 1);
					else
						pos = txt.indexOf(stopChar);

					// With Del set, "a;b;c" split into three fields with ";" gives "a", "b" and,
					// since no separator is left, "c". Without Del the separator stays at the
					// front of the remaining text and so appears in the next field's value.
					if (pos != -1) { 
						record.fields.add(txt.substring(0, pos));
						if (!splitFields.get(i).Del) {
							offset = 1;
							txt = txt.substring(pos);
						}
						else {
							offset = 0;
							txt = txt.substring(pos + 1);
						}
					}
					else {
						// Once no separator is found the rest of the text goes into this field and
						// every later field gets an empty string.
						record.fields.add(txt);
						txt = "";
					}
				}
				memoryDataset.addRecord(record);				
				
				if (notifyOnExecute)
					appPanel.notify(NOTIFY_EXECUTE, this.getName(), null);
				
				// Split makes no jump, so FLOW_NEXT lets the runner go on to the following action.
				return FLOW_NEXT;
				
				
			// FILES
			} else if (files) {
				// findFiles makes its own jump, so FLOW_CONTINUE stops the runner from advancing
				// again.
				findFiles(runner);
				return FLOW_CONTINUE;
				
				
			// SEARCH TABLE
			} else {
				RapTable table = appPanel.tableByName(tableName);

				// Import and export file tables are always searched in SQLite. Other types go to the server
				// unless marked offline.
				if (table.tableType != RapTable.TABLE_TYPE_IMPORT_FILE
						&& table.tableType != RapTable.TABLE_TYPE_EXPORT_FILE) {
					if (table.offline) {
						searchLocalTable(table, runner);
						if (showDialogLocal)
							return FLOW_WAIT;
						else
							return FLOW_CONTINUE;
					} else {
						if (!isRefreshing) {
							// Foreground searches use the asynchronous request and return FLOW_WAIT, since
							// the result arrives later in onTaskCompleted2, which resumes the
							// panel. Background runs and refreshes wait for the answer.
							if (!runner.background) {
								makeCdsRequest();
								return FLOW_WAIT;
							} else {
								makeCdsRequestNow(runner);
								return FLOW_CONTINUE;
							}
						} else {
							makeCdsRequestNow(runner);
							return FLOW_CONTINUE;
						}

					}

				} else {
					// With createIfNotFound a missing local file table is created first, so the
					// query below finds a table, even if an empty one.
					if (createIfNotFound
							&& !parent.tableExists(LannelixUtils.getTableName(
									table, appPanel)))
						LannelixUtils.createLocalTable(parent, appPanel, table,
								"");
					searchLocalTable(table, runner);
					// FLOW_WAIT is returned when the query may run in searchLocalTableTask, whose
					// onPostExecute resumes the panel.
					if (showDialogLocal)
						return FLOW_WAIT;
					else
						return FLOW_CONTINUE;
				}

			}

		} catch (Exception e) {
			LannelixUtils.addError("Error in action " + this.getName(),
					e.getLocalizedMessage());
			// Must stay ahead of the runner.background check. A refresh from NOTIFY_REFRESH runs
			// with a null runner, so errors during a refresh are only logged and FLOW_CONTINUE is returned.
			if (isRefreshing)
				return FLOW_CONTINUE;
			// The empty branch keeps errors silent for background runs and when ignoreError is
			// set; otherwise they are shown to the user.
			if (runner.background || ignoreError) {
			} else
				parent.reportError("Error in action " + this.getName(),
						e.getLocalizedMessage());
			// With stopOnError the goToError jump is not taken, and FLOW_STOP is returned instead.
			if (stopOnError)
				return FLOW_STOP;

			// The error jump goes through appPanel.mainRunner, not through the runner passed to
			// execute.
			appPanel.mainRunner.goToAction(goToError);
			return FLOW_CONTINUE;

		}

	}

	/**
	 * Keeping the target table makes the next request append to the loaded rows and send the row
	 * count as offset. With limit 50 after 50 rows, offset 50 is sent. A request that cannot be
	 * built is logged and reported like other errors, and the next request starts a fresh search.
	 */
	public void getMoreRows(ActionTable table) {
		getMoreRowsTable = table;
		try {
			// Always the asynchronous request, so the extra rows come back in onTaskCompleted2,
			// which hands them to the table through addRows.
			makeCdsRequest();
		} catch (Exception e) {
			getMoreRowsTable = null;
			LannelixUtils.addError("Error in action " + this.getName(), e.getLocalizedMessage());
			if (!ignoreError)
				parent.reportError("Error in action " + this.getName(), e.getLocalizedMessage());
		}
	}

	/**
	 * Builds the SQL for the configured mode, then runs it either in searchLocalTableTask or
	 * inline, and in both cases converts the cursor through cursorToRecords and jumps on the
	 * result.
	 */
	public void searchLocalTable(RapTable table, Runner runner) {
		List<String> memFields = new ArrayList<String>();
		List<String> resultFields = new ArrayList<String>();
		// set memfields and searchfields:
		setMemAndSearchField(table, memFields, resultFields);
		if (multiSearch) {
			if (useScript) {
				// A script whose text starts with "select" in any case is used as it is; otherwise
				// its text becomes the WHERE condition, so "price > 5" turns into "SELECT * FROM
				// <table> WHERE price > 5" after the script is evaluated a second time.
				sql = LannelixUtils.getScriptSql(script, this, parent,
						table.fields);
				if (!sql.toLowerCase().startsWith("select"))
					sql = "SELECT * FROM " + LannelixUtils.getTableName(table, appPanel)
							+ " WHERE "
							+ LannelixUtils.getScriptSql(script, this, parent, table.fields);
			} else {
				// op is empty for the first term and " OR " afterwards, so a row matches if any
				// search field matches: fields A;B with value x give "A= 'x' OR B= 'x'".
				String op = "";
				if (multiSearchFunction.equals("Equal")) {
					sql = "SELECT * FROM " + LannelixUtils.getTableName(table, appPanel)
							+ " WHERE ";
					for (int i = 0; i < searchFields.size(); i++) {
						sql += op + searchFields.get(i) + "= '" + escapeSql(getValue1())
								+ "'";
						op = " OR ";
					}
					// Sorts by the local name of the first enabled result field.
					sql += " ORDER BY " + getOrderByString();
				} else if (multiSearchFunction.equals("Not Equal")) {
					sql = "SELECT * FROM " + LannelixUtils.getTableName(table, appPanel)
							+ " WHERE ";
					for (int i = 0; i < searchFields.size(); i++) {
						sql += op + searchFields.get(i) + "<> '" + escapeSql(getValue1())
								+ "'";
						op = " OR ";
					}
					sql += " ORDER BY " + getOrderByString();
				} else if (multiSearchFunction.equals("Unique")) {
					// Unique discards the configured result columns: the dataset gets one column
					// per search field, named by its display name from the table, and holds the
					// distinct value combinations sorted by all search fields.
					memFields.clear();
					resultFields.clear();
					sql = "SELECT DISTINCT ";
					op = "";
					for (int i = 0; i < searchFields.size(); i++) {
						resultFields.add(searchFields.get(i));
						memFields
								.add(table.findFieldByLocalName(
										searchFields.get(i)).displayName);
						sql += op + searchFields.get(i);
						op = ", ";
					}
					sql += " FROM " + LannelixUtils.getTableName(table, appPanel)
							+ " ORDER BY ";
					op = "";
					for (int i = 0; i < searchFields.size(); i++) {
						sql += op + searchFields.get(i);
						op = ", ";
					}

				} else if (multiSearchFunction.equals("Containing")) {
					sql = "SELECT * FROM " + LannelixUtils.getTableName(table, appPanel)
							+ " WHERE ";
					for (int i = 0; i < searchFields.size(); i++) {
						// Containing wraps the escaped value in % wildcards, so x matches any text
						// that contains x.
						sql += op + searchFields.get(i) + " LIKE '%"
								+ escapeSql(getValue1()) + "%'";
						op = " OR ";
					}
					sql += " ORDER BY " + getOrderByString();
				} else if (multiSearchFunction.equals("Less than")) {
					sql = "SELECT * FROM " + LannelixUtils.getTableName(table, appPanel)
							+ " WHERE ";
					for (int i = 0; i < searchFields.size(); i++) {
						sql += op + searchFields.get(i) + "< '" + escapeSql(getValue1())
								+ "'";
						op = " OR ";
					}
					sql += " ORDER BY " + getOrderByString();
				} else if (multiSearchFunction.equals("Greater than")) {
					sql = "SELECT * FROM " + LannelixUtils.getTableName(table, appPanel)
							+ " WHERE ";
					for (int i = 0; i < searchFields.size(); i++) {
						sql += op + searchFields.get(i) + "> '" + escapeSql(getValue1())
								+ "'";
						op = " OR ";
					}
					sql += " ORDER BY " + getOrderByString();
				} else if (multiSearchFunction.equals("Between")) {
					sql = "SELECT * FROM " + LannelixUtils.getTableName(table, appPanel)
							+ " WHERE ";
					for (int i = 0; i < searchFields.size(); i++) {
						// Both bounds are exclusive: a row is kept only if the field is greater
						// than the first value and less than the second.
						sql += op + "(" + searchFields.get(i) + "> '"
								+ escapeSql(getValue1()) + "' AND " + searchFields.get(i)
								+ "< '" + escapeSql(getValue2()) + "')";
						op = " OR ";
					}
					sql += " ORDER BY " + getOrderByString();
				}
			}
		} else {
			// A plain search always tests equality against getValue0 and adds no ORDER BY.
			if (useScript) {
				sql = LannelixUtils.getScriptSql(script, this, parent,
						table.fields);
				if (!sql.toLowerCase().startsWith("select"))
					sql = "SELECT * FROM " + LannelixUtils.getTableName(table, appPanel)
							+ " WHERE "
							+ LannelixUtils.getScriptSql(script, this, parent, table.fields);
			} else {
				String op = "";
				sql = "SELECT * FROM " + LannelixUtils.getTableName(table, appPanel)
						+ " WHERE ";
				for (int i = 0; i < searchFields.size(); i++) {
					sql += op + searchFields.get(i) + "= '" + escapeSql(getValue0()) + "'";
					op = " OR ";
				}
			}
		}

		// isRefreshing is tested before runner.background because a refresh calls execute with a
		// null runner, and short-circuit evaluation then never touches the runner.
		if (showDialogLocal && !isRefreshing && !runner.background) {
			parent.showWorkingDialog2("Searching...");
			searchLocalTableTask task = new searchLocalTableTask();
			task.sql = sql;
			task.memFields = memFields;
			task.resultFields = resultFields;
			task.runner = runner;
			task.execute();
		} else {
			Cursor c = null;
			try {
				// The finally block closes the cursor even when the query or the conversion
				// throws.
				c = LannelixUtils.db.selectSQL(sql);
				c.moveToFirst();
				// Only script queries whose text contains "order by" mark the dataset as ordered;
				// the generated queries are not marked, even though most of them sort.
				cursorToRecords(c, memFields, resultFields, useScript
						&& sql.toLowerCase().contains("order by"));
			} finally {
				if (c != null)
					c.close();
			}

			// A refresh only reloads the data, and there is no runner to jump with.
			if (isRefreshing)
				return;

				// go to
			if (memoryDataset.getRecordCount() > 0) {
				runner.goToAction(goToTrue);
			} else {
				beepNotFound();
				runner.goToAction(goToFalse);
			}
			
			if (notifyOnExecute) 
				appPanel.notify(NOTIFY_EXECUTE, this.getName(), null);
		}
	}

	// doubles single quotes so the value stays inside its SQL literal
	private String escapeSql(String value) {
		// Doubling quotes keeps the value a single SQL literal, so O'Neil becomes O''Neil; null
		// passes through unchanged.
		if (value == null)
			return null;
		return value.replace("'", "''");
	}

	/**
	 * Fills the server request JSON and also sets sql to the script text, or to "" when no script
	 * is used, so addCallStack shows what was sent.
	 */
	private void prepareCdsRequest(JSONObject request, RapTable table)
			throws JSONException {

		request.put("cmd", "Search");
		request.put("appid", LannelixUtils.appID);
		request.put("client", "android");

		request.put("dbname", LannelixUtils.CdsServer);
		request.put("user", LannelixUtils.CdsUserName);
		request.put("pass", LannelixUtils.CdsPassword);
		request.put("table", LannelixUtils.getCdsId(table, appPanel));
		// offset equals the number of rows already loaded, so only paging requests ask the server
		// to skip them.
		if (limit > 0) {
			request.put("limit", limit);
			if (getMoreRowsTable != null)
				request.put("offset", memoryDataset.getRecordCount());
		}

		if (multiSearch)
			request.put("type", "MultiSearch");
		else
			request.put("type", "Search");

		// Only enabled fields are requested, in list order; responseToMemoryTable later adds
		// dataset columns in the same order and reads row values by the same ids.
		JSONArray columnIds = new JSONArray();
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).enabled) {
				JSONObject column = new JSONObject();

				if (customFields)
					column.put("FieldName", fields.get(i).displayName);
				else
					column.put("FieldName", LannelixUtils.getCdsFieldId(parent,
							this.getName(), table, fields.get(i)));

				columnIds.put(column);
			}
		}
		request.put("Columns", columnIds);

		// ------------------------------- SCRIPT-------------------------------
		if (useScript) {
			sql = LannelixUtils.getScriptCds(script, this, parent, fields);
			request.put("script", sql);

			// ------------------------------- NO SCRIPT -------------------------------
		} else {
			sql = "";
			request.put("script", "");

			// -- what --------------------------------------------------
			if (multiSearch) {
				request.put("search1", getValue1());
				// An unrecognised function name leaves "what" out of the request, and only Between
				// sends a second value.
				if (multiSearchFunction.equals("Equal")) {
					request.put("what", "Equal");
				} else if (multiSearchFunction.equals("Not Equal")) {
					request.put("what", "Not Equal");
				} else if (multiSearchFunction.equals("Unique")) {
					request.put("what", "Unique");
				} else if (multiSearchFunction.equals("Containing")) {
					request.put("what", "Containing");
				} else if (multiSearchFunction.equals("Less than")) {
					request.put("what", "Less than");
				} else if (multiSearchFunction.equals("Greater than")) {
					request.put("what", "Greater than");
				} else if (multiSearchFunction.equals("Between")) {
					request.put("what", "Between");
					request.put("search2", getValue2());
				}

			} else {
				request.put("search1", getValue0());
				request.put("what", "Equal");
			}

			// -- columnId (search field) -----------------------------------
			String search = "";
			// ItemNom is sent as it is; any other search field has to be among the result fields
			// by local name, and its server id comes from the table field with the same display
			// name. Two fields give "id1;id2" after the trailing ";" is cut off.
			for (int i = 0; i < searchFields.size(); i++) {
				if (searchFields.get(i).equals("ItemNom"))
					search += "ItemNom;";
				else {
					RapField f = findDbField(searchFields.get(i));
					if (f == null)
						throw new RuntimeException("Cannot find search field "
								+ searchFields.get(i));
					search += table.findFieldByDisplayName(f.displayName).cdsId
							+ ";";
				}
			}
			request.put("columnId", search.substring(0, search.length() - 1));
		}
	}

	// synchronous request, used in background and while refreshing
	private void makeCdsRequestNow(Runner runner) throws Exception {
		// if first time search
		if (getMoreRowsTable == null) {
			memoryDataset.empty();
			memoryDataset.isOrdered = script.toLowerCase().contains("order by");
		}

		RapTable table = appPanel.tableByName(tableName);

		CDSRequest2 request = new CDSRequest2();
		request.appPanel = appPanel;
		request.listener = this;
		// UseJSONServer is the opposite of the table's useIntegrationServer flag.
		request.UseJSONServer =  !table.useIntegrationServer;
		request.timeout = timeout;
		prepareCdsRequest(request.request, table);

		// executeNow blocks until the answer arrives. Any non-empty error, "Not found" included,
		// leaves the dataset as it was before the call (empty for a fresh search), so the step
		// jumps to goToFalse; this path does not beep.
		JSONObject response = request.executeNow();
		if (response.getString("error").equals(""))
			responseToMemoryTable(response);

		if (isRefreshing)
			return;

		if (memoryDataset.getRecordCount() > 0) {
			runner.goToAction(goToTrue);
		} else {
			runner.goToAction(goToFalse);
		}

	}

	// asynchronous request, the result arrives in onTaskCompleted / onTaskCompleted2
	private void makeCdsRequest() throws Exception {
		// if first time search
		if (getMoreRowsTable == null) {
			memoryDataset.empty();
			memoryDataset.isOrdered = script.toLowerCase().contains("order by");
		}

		RapTable table = appPanel.tableByName(tableName);

		// The new API sends a CDSRequest2 answered in onTaskCompleted2, and the old one sends a
		// CDSServer answered in onTaskCompleted.
		if (LannelixUtils.newApi) {
			CDSRequest2 request = new CDSRequest2();
			request.appPanel = appPanel;
			request.listener = this;
			request.UseJSONServer = !table.useIntegrationServer;
			request.timeout = timeout;
			prepareCdsRequest(request.request, table);

			// show working dialog
			if (showDialog)
				parent.showWorkingDialog2("Searching...");

			// send to server
			request.execute();

		} else {
			// ------------------------------ OLD API -------------------------------------------
			List<CDSLine> lines = new ArrayList<CDSLine>();
			// The old API lists every result field, enabled or not, in one line, and fails when a
			// field's display name is not a column of the table.
			CDSLine cdsLine = new CDSLine();
			for (int i = 0; i < fields.size(); i++) {
				CDSField cdsField = new CDSField();
				cdsField.DbInternalName = "";
				cdsField.DbPublicName = fields.get(i).displayName;
				if (fields.get(i).localName.equals("ItemNom"))
					cdsField.CDSInternalName = "ItemNom";
				else {
					if (table.findFieldByDisplayName(fields.get(i).displayName) == null)
						throw new RuntimeException("Can not find column "
								+ fields.get(i).displayName + " in table "
								+ table.name);
					cdsField.CDSInternalName = table
							.findFieldByDisplayName(fields.get(i).displayName).cdsId;
				}
				cdsField.DataValue = "";
				cdsLine.fields.add(cdsField);
			}
			lines.add(cdsLine);

			String requestType = "", searchStr = "", default_value = "", what = "",
					columnId = "";

			// ------------------------------- SCRIPT-------------------------------
			if (useScript) {
				sql = LannelixUtils.getScriptCds(script, this, parent, fields);
				if (multiSearch)
					requestType = "MultiSearch";
				else
					requestType = "Search";

				// ------------------------------- NO SCRIPT -------------------------------
			} else {
				sql = "";
				if (multiSearch) {
					requestType = "MultiSearch";
					searchStr = getValue1();

					// Equal leaves what empty, and the old server request carries no second value
					// for Between.
					if (multiSearchFunction.equals("Equal")) {
					} else if (multiSearchFunction.equals("Not Equal")) {
						what = "Not Equal";
					} else if (multiSearchFunction.equals("Unique")) {
						what = "Unique";
					} else if (multiSearchFunction.equals("Containing")) {
						what = "Containing";
					} else if (multiSearchFunction.equals("Less than")) {
						what = "Less than";
					} else if (multiSearchFunction.equals("Greater than")) {
						what = "Greater than";
					} else if (multiSearchFunction.equals("Between")) {
						what = "Between";
					}

				} else {
					requestType = "Search";
					searchStr = getValue0();
				}

			}

			// -- columnId (search field) -----------------------------------
			String search = "";
			for (int i = 0; i < searchFields.size(); i++) {
				if (searchFields.get(i).equals("ItemNom"))
					search += "ItemNom;";
				else {
					RapField f = findDbField(searchFields.get(i));
					if (f == null)
						throw new RuntimeException(
								"Cannot find search field "
										+ searchFields.get(i));
					search += table.findFieldByDisplayName(f.displayName).cdsId
							+ ";";
				}
			}
			// With no search fields columnId stays empty instead of being cut.
			if (!search.equals(""))
				columnId = search.substring(0, search.length() - 1);

			// --------------- send to server ----------------------------------------
			CDSServer server = new CDSServer();
			server.appPanel = appPanel;
			server.listener = this;
			server.buildRequest(requestType, name, table.tableName,
					table.cdsId.toString(), searchStr, columnId, what, lines,
					false, default_value, useScript, sql, !table.useIntegrationServer);

			// The old API always shows the working dialog, whatever showDialog is set to.
			parent.showWorkingDialog2("Searching...");
			server.execute();
			
		}
	}

	@Override
	public void onTaskCompleted2(CDSRequest2 request) {
		try {
			// "Not found" counts as a search with no rows, which leads to goToFalse; any other
			// error is thrown into the catch below.
			if (request.response.getString("error").equals("")) {
				responseToMemoryTable(request.response);
			} else {
				if (request.response.getString("error").equals("Not found"))
					;
				else
					throw new RuntimeException(request.response.getString("error"));
			}

			// more rows:
			if (getMoreRowsTable != null) {
				// The table takes the appended rows, paging is switched off so the next search
				// starts fresh, and the panel is stopped before the jump and appPanel.run below.
				getMoreRowsTable.addRows();
				getMoreRowsTable = null;
				appPanel.stop();
			}

			// GOTO A
			if (memoryDataset.getRecordCount() > 0) {
				appPanel.mainRunner.goToAction(goToTrue);
			} else {
				beepNotFound();
				appPanel.mainRunner.goToAction(goToFalse);
			}
			
			if (notifyOnExecute) 
				appPanel.notify(NOTIFY_EXECUTE, this.getName(), null);
			
			// Resumes the panel that execute left waiting with FLOW_WAIT.
			appPanel.run();

		} catch (Exception e) {
			LannelixUtils.addError("Error in action " + this.getName(),
					e.getLocalizedMessage());
			if (ignoreError) {
			} else
				parent.reportError("Error in action " + this.getName(),
						e.getLocalizedMessage());
			// stopOnError stops the panel; otherwise the runner jumps to goToError and the panel
			// is resumed.
			if (stopOnError)
				appPanel.stop();
			else {
				appPanel.mainRunner.goToAction(goToError);
				appPanel.run();
			}
		}
	}

	@Override
	public void onTaskCompleted(CDSServer server) {
		try {
			// The old API answer carries a boolean Error with a Message, and its rows arrive under
			// Lines, each with a columns array.
			if (server.response.getBoolean("Error")) {
				if (server.response.getString("Message").equals("Not found"))
					;
				else
					throw new RuntimeException(
							server.response.getString("Message"));
			} else {
				MemoryRecord mr;
				JSONArray rows = server.response.getJSONArray("Lines");
				for (int i = 0; i < rows.length(); i++) {

					JSONArray columns = rows.getJSONObject(i).getJSONArray("columns");

					int j = 1;
					// Dataset columns are added only from the first line, using its public and
					// internal names, and j is reset to 1 so each row's values start after the id
					// column.
					if (i == 0) {
						// column 0 holds the unique id, the others are data columns
						for (j = 1; j < columns.length(); j++) {
							memoryDataset.addColumn(
									columns.getJSONObject(j).getString(
											"DbPublicName"),
									columns.getJSONObject(j).getString(
											"CDSInternalName"), "TEXT");
						}
						j = 1;
					}

					mr = new MemoryRecord();

					// Every line has to start with the Unique_Id column, whose DataValue becomes
					// the record id.
					if (!columns.getJSONObject(0).getString("DbInternalName").equals("Unique_Id"))
						throw new RuntimeException("irst column is not Unique_Id");
					
					mr.recId = Integer.parseInt(columns.getJSONObject(0).getString("DataValue"));
					for (; j < columns.length(); j++) {
						mr.fields.add(columns.getJSONObject(j).getString("DataValue"));
					}

					memoryDataset.addRecord(mr);
				}
			}

			// GOTO A
			if (memoryDataset.getRecordCount() > 0) {
				appPanel.mainRunner.goToAction(goToTrue);
			} else {
				beepNotFound();
				appPanel.mainRunner.goToAction(goToFalse);
			}
			
			if (notifyOnExecute) 
				appPanel.notify(NOTIFY_EXECUTE, this.getName(), null);
			
			appPanel.run();

		} catch (Exception e) {
			LannelixUtils.addError("Error in action " + this.getName(),
					e.getLocalizedMessage());
			if (ignoreError) {
			} else
				parent.reportError("Error in action " + this.getName(),
						e.getLocalizedMessage());
			if (stopOnError)
				appPanel.stop();
			else {
				appPanel.mainRunner.goToAction(goToError);
				appPanel.run();
			}
		}
	}

	/**
	 * Dataset columns are built only on a fresh search; paging responses append rows to the
	 * columns already there.
	 */
	private void responseToMemoryTable(JSONObject response) throws Exception {
		RapTable table = appPanel.tableByName(tableName);


		if (getMoreRowsTable == null) {
			// With DataTypes each column gets the server's data type, and without it every column
			// is TEXT. Fields whose id resolves to "0" get no column.
			if (response.has("DataTypes")) {
				JSONObject cdsDataTypes = response.getJSONObject("DataTypes");

				for (int i = 0; i < fields.size(); i++) {
					if (fields.get(i).enabled) {
						String columnId;
						if (customFields)
							columnId = fields.get(i).displayName;
						else
							columnId = LannelixUtils.getCdsFieldId(parent,
									this.getName(), table, fields.get(i));
						if (!columnId.equals("0"))
							memoryDataset.addColumn(fields.get(i).displayName,
									columnId,
									LannelixUtils.getCdsDataType(cdsDataTypes, columnId));
					}
				}
			} else {
				for (int i = 0; i < fields.size(); i++) {
					if (fields.get(i).enabled) {
						String columnId;
						if (customFields)
							columnId = fields.get(i).displayName;
						else
							columnId = LannelixUtils.getCdsFieldId(parent,
									this.getName(), table, fields.get(i));
						if (!columnId.equals("0"))
							memoryDataset.addColumn(fields.get(i).displayName,
									columnId, "TEXT");
					}
				}
			}
		}

		// Each row's "id" becomes the record id, and the values are read by each dataset column's
		// id; REAL values are passed through getRightNumberFormat.
		JSONArray rows = response.getJSONArray("Rows");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			MemoryRecord record = new MemoryRecord();
			record.recId = Integer.parseInt(row.getString("id"));
			for (int j = 0; j < memoryDataset.getFieldsCount(); j++) {
				if (memoryDataset.getDataType(j).equals("REAL")) {
					record.fields.add(LannelixUtils.getRightNumberFormat(row.getString(memoryDataset.getCdsId(j))));
				} else {
					record.fields.add(row.getString(memoryDataset.getCdsId(j)));
				}
			}
			memoryDataset.addRecord(record);
		}

	}

	/**
	 * Adds one single-value record per matching file in one folder, skipping ".nomedia"; an empty
	 * pattern matches every name.
	 */
	private void findFilesInFolder(String code) {
		File directory = new File(LannelixUtils.getFolder(code));
		String[] fileNames;
		if (directory.isDirectory()) {
			fileNames = directory.list();
			for (int i = 0; i < fileNames.length; i++) {
				if (!fileNames[i].equals(".nomedia")
						&& (staticValue.equals("") || 
							LannelixUtils.MatchPattern(fileNames[i], staticValue))) {
					MemoryRecord record = new MemoryRecord();
					// recId is the position in this folder's listing plus one, so ids restart in
					// each folder and can repeat across folders.
					record.recId = i + 1;
					record.fields.add(fileNames[i]);
					memoryDataset.addRecord(record);
				}
			}
		}
	}

	/**
	 * Columns come from the result fields' local names, but each record holds only the file name.
	 * The four folders are read in a fixed order into one dataset.
	 */
	private void findFiles(Runner runner) {
		memoryDataset.empty();
		for (int i = 0; i < fields.size(); i++)
			memoryDataset.addColumn(fields.get(i).localName, "", "TEXT");

		findFilesInFolder("Capture");
		findFilesInFolder("Downloads");
		findFilesInFolder("Export");
		findFilesInFolder("Labels");

		if (isRefreshing)
			return;

		// go to
		if (memoryDataset.getRecordCount() > 0) {
			runner.goToAction(goToTrue);
		} else {
			runner.goToAction(goToFalse);
		}

		
	}

	/**
	 * Returns "" when no field is enabled.
	 */
	private String getOrderByString() {
		for (int i = 0; i < fields.size(); i++)
			if (fields.get(i).enabled)
				return fields.get(i).localName;
		return "";
	}

	// ====================================================================================
	// -------- ACTION FUNCTIONS ----------------------------------------------------------
	@Override
	public String getName() {
		return this.name;
	}

	public ActionScreen getScreen() {
		return screen;
	}

	/**
	 * NumOfRows works even with no rows. Row Number gives the current record's id, or "0" when
	 * there are no rows. An unknown field is reported and yields "".
	 */
	@Override
	public String getValue(String fieldName, Action caller) {
		
		if (fieldName.equals("NumOfRows")) {
			return Integer.toString(memoryDataset.getRecordCount());
		}
		
		// RETURN FIELD VALUE FROM CURRENT RECORD -----------------------------
		if (memoryDataset.getRecordCount() > 0) {

			if (fieldName.equals("Row Number"))
				return Integer
						.toString(memoryDataset.getCurrentRecord().recId);

			int index = memoryDataset.fieldIndex(fieldName);
			if (index == -1) {
				parent.reportError("Error in action " + this.getName() + "\n"
						+ "Can't find field " + fieldName + " in action "
						+ this.name, "");
				return "";
			}
			return memoryDataset.getCurrentRecord().fields.get(index);

		} else {

			if (fieldName.equals("Row Number"))
				return "0";
			
		}

		return "";
	}

	/**
	 * With no rows, a single record with id 1 is created whose columns are the result fields'
	 * display names, except Row Number, and only the named field gets the value; setting Row
	 * Number on an empty dataset therefore leaves every column blank.
	 */
	@Override
	public void setValue(String fieldName, String value) {
		if (memoryDataset.getRecordCount() > 0) {

			if (fieldName.equals("Row Number"))
				memoryDataset.getCurrentRecord().recId = Integer.parseInt(value);
			else {
				int fieldIndex = memoryDataset.fieldIndex(fieldName);
				memoryDataset.getCurrentRecord().updateField(fieldIndex, value);
			}

		} else {

			MemoryRecord record = new MemoryRecord();
			record.recId = 1;
			for (int i = 0; i < fields.size(); i++) {
				if (!fields.get(i).displayName.equals("Row Number")) {
					memoryDataset.addColumn(fields.get(i).displayName, "", "TEXT");

					if (fields.get(i).displayName.equals(fieldName)) {
						record.fields.add(value);
					} else
						record.fields.add("");
				}
			}
			memoryDataset.addRecord(record);

		}

	}

	@Override
	public void translate(MemoryDataset dataset, int translationField) {
	}

	@Override
	public String validate() {
		return "";
	}

	@Override
	public boolean isControl() {
		return false;
	};

	@Override
	public boolean isMultiSearch() {
		// The files mode also reports multi-row results.
		return multiSearch || files;
	}

	@Override
	public MemoryDataset getDataset() {
		return memoryDataset;
	}

	@Override
	public void notify(int code, String parameter) {
		switch (code) {
		// NOTIFY_CLEAR is clear data:
		case NOTIFY_CLEAR: {
			// NOTIFY_CLEAR clears data only for "all" or "op".
			if (parameter.equals("all") || parameter.equals("op"))
				memoryDataset.empty(); 
			break;
		}
		case NOTIFY_REFRESH : {
			// The finally block clears the flag even when execute throws, so later runs jump
			// normally again.
			isRefreshing=true;
			try {
				execute(null);
			}
			finally {
				isRefreshing=false;
			};
			break;
		}
		}
	}

	@Override
	public void addCallStack(JSONObject json) throws JSONException {
		// Reports the last SQL and, when there are rows, the current record as a list of name and
		// value pairs with the id first.
		json.put("sql", sql);
		if (memoryDataset.getRecordCount() > 0) {
			JSONArray rows = new JSONArray();
			JSONObject jField = new JSONObject();
			JSONObject column;
			jField.put("name", "id");
			jField.put("value", memoryDataset.getCurrentRecord().recId);
			rows.put(jField);
			for (int i = 0; i < memoryDataset.getFieldsCount(); i++) {
				column = new JSONObject();
				column.put("name", memoryDataset.fieldName(i));
				column.put("value", memoryDataset.getCurrentRecord().getField(i));
				rows.put(column);
			}
			json.put("row", rows);

		}
	}

	/**
	 * Fills two parallel lists: resultFields holds the SQL column names read from the cursor, and
	 * memFields holds the dataset column names at the same positions. With customFields both use
	 * the display name; otherwise the dataset name is the table field's display name, and ItemNom
	 * is kept as it is.
	 */
	private void setMemAndSearchField(RapTable table, List<String> memFields, List<String> resultFields) {
		for (int i = 0; i < fields.size(); i++) {
			if (!fields.get(i).enabled)
				continue;

			if (customFields) {
				resultFields.add(fields.get(i).displayName);
				memFields.add(fields.get(i).displayName);
			} else {
				resultFields.add(fields.get(i).localName);
				// table fields
				if (fields.get(i).localName.equals("ItemNom"))
					memFields.add("ItemNom");
				else
					memFields.add(table
							.findFieldByLocalName(
									fields.get(i).localName).displayName);
			}
		}

	}

	/**
	 * Returns the first result field with this local name, or null.
	 */
	private RapField findDbField(String localName) {
		for (int i = 0; i < fields.size(); i++)
			if (fields.get(i).localName.equals(localName))
				return fields.get(i);
		return null;
	}

	/**
	 * The action value is read from another action at search time, so it reflects that action's
	 * current state.
	 */
	private String getValue0() {
		if (useActionValue)
			return appPanel.getActionValue(actionValue);
		else
			return staticValue;
	}

	private String getValue1() {
		if (useActionValue1)
			return appPanel.getActionValue(actionValue1);
		else
			return staticValue1;
	}

	private String getValue2() {
		if (useActionValue2)
			return appPanel.getActionValue(actionValue2);
		else
			return staticValue2;
	}

	/**
	 * Empties the dataset and sets its ordering flag before loading. Column types are read from
	 * the row the cursor is on, so callers move it to the first row beforehand; a missing column
	 * or an empty result gives TEXT.
	 */
	private void cursorToRecords(Cursor c, List<String> memFields,
			List<String> resultFields, boolean isOrdered) {
		int j;
		MemoryRecord mr;
		memoryDataset.empty();
		memoryDataset.isOrdered = isOrdered;
		if (c.getCount() > 0) {
			for (j = 0; j < memFields.size(); j++) {
				int columnIndex = c.getColumnIndex(resultFields.get(j));
				String dataType;
				if (columnIndex != -1) {
					switch (c.getType(columnIndex)) {
					case Cursor.FIELD_TYPE_FLOAT:
						dataType = "REAL";
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						dataType = "INTEGER";
						break;
					case Cursor.FIELD_TYPE_STRING:
						dataType = "TEXT";
						break;
					default:
						dataType = "TEXT";
					}
				} else
					dataType = "TEXT";
				memoryDataset.addColumn(memFields.get(j), "", dataType);
			}

		} else {
			for (j = 0; j < memFields.size(); j++)
				memoryDataset.addColumn(memFields.get(j), "", "TEXT");
		}

		for (int i = 0; i < c.getCount(); i++) {
			mr = new MemoryRecord();

			// A first column named ItemNom or id supplies the record id; otherwise rows are
			// numbered from 1.
			if (c.getColumnName(0).equals("ItemNom")
					|| c.getColumnName(0).equals("id"))
				mr.recId = c.getInt(0);
			else
				mr.recId = i + 1;

			for (j = 0; j < resultFields.size(); j++) {
				int columnIndex = c.getColumnIndex(resultFields.get(j));
				// EMPTY STRING INSTEADOF NULL TEXT
				if (c.isNull(columnIndex))
					mr.fields.add("");
				else
					mr.fields.add(LannelixUtils.fieldToString(c, columnIndex));
			}

			memoryDataset.addRecord(mr);
			c.moveToNext();
			// Outside multi-search only the first row is kept.
			if (!multiSearch)
				break;
		}

	}

	/**
	 * Runs the query off the UI thread in doInBackground, then converts, jumps and resumes the
	 * panel in onPostExecute; searchLocalTable sets its fields before execute.
	 */
	private class searchLocalTableTask extends AsyncTask<Void, Void, String> {

		List<String> memFields = new ArrayList<String>();
		List<String> resultFields = new ArrayList<String>();
		String sql;
		Runner runner;
		Cursor c;

		@Override
		protected String doInBackground(Void... arg0) {
			try {
				c = LannelixUtils.db.selectSQL(sql);
				return "";
			} catch (Exception e) {
				// An error is returned as its message, and onPostExecute turns a non-empty message
				// back into an exception.
				return e.getLocalizedMessage();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			try {
				if (!error.equals(""))
					throw new RuntimeException(error);

				try {
					c.moveToFirst();
					cursorToRecords(c, memFields, resultFields,
							sql.toLowerCase().contains("order by"));
				} finally {
					// The cursor is closed even when the conversion fails.
					c.close();
				}

				// go to
				if (memoryDataset.getRecordCount() > 0) {
					runner.goToAction(goToTrue);
				} else {
					beepNotFound();
					runner.goToAction(goToFalse);
				}
				
				if (notifyOnExecute) 
					appPanel.notify(NOTIFY_EXECUTE, ActionSearch.this.getName(), null);
				
				appPanel.run();

			} catch (Exception e) {
				LannelixUtils.addError("Error in action "
						+ ActionSearch.this.getName(), e.getLocalizedMessage());
				if (ignoreError) {
				} else
					parent.reportError("Error in action "
							+ ActionSearch.this.getName(), e.getLocalizedMessage());
				// With stopOnError this returns without resuming the panel, which stays waiting.
				if (stopOnError)
					return;
				else {
					runner.goToAction(goToError);
					appPanel.run();
				}
			}
		}
	}

	/**
	 * Plays R.raw.error once when beepOnNotFound is set and releases the player when playback
	 * ends.
	 */
	private void beepNotFound() {
		if (beepOnNotFound) {
			MediaPlayer playBeep = MediaPlayer.create(parent, R.raw.error);
			playBeep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			playBeep.start();
		}
	}

}
