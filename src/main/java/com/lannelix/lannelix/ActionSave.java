/*
 * Saves values gathered from other actions into a table, writing either to the local database or
 * to a remote server. init turns the attribute list into settings and a list of RapField entries,
 * and it must run before execute. execute picks the path from the table type: local and offline
 * tables go through saveToLocalTable, doInsert and doUpdate, and remote tables are sent with a
 * CDSRequest2 or a CDSServer request. Remote sends that don't block finish in onTaskCompleted2 or
 * onTaskCompleted, which move appPanel.mainRunner on or send it to the error target. When a
 * multi-search action supplies the rows, one row is written per dataset record, and newId, newIds
 * and currentRow hold the resulting ids for getValue.
 */
package com.lannelix.lannelix;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both completion interfaces because each remote path reports back through a different
 * callback.
 */
public class ActionSave implements Action, OnTaskCompleted, OnTaskCompleted2 {
	public static final int SAVE_OPERATION_ADD = 0;
	public static final int SAVE_OPERATION_UPDATE = 1;
	/**
	 * Id from the last local insert or replace, or the server's "newid"; stays "" until a save
	 * sets it.
	 */
	public String newId = "";
	public String name;
	private List<RapField> fields = new ArrayList<RapField>();
	private boolean deleteRowsBeforeSave;
	private int operation;
	/**
	 * In update mode this turns a local update into a replace and makes the remote type
	 * "updateadd".
	 */
	private boolean updateOrAdd;
	private String actionValue;
	private boolean ignoreError;
	private boolean stopOnError;
	private String goToError;
	/**
	 * Held in milliseconds, because init multiplies the attribute by 1000.
	 */
	private int timeout;
	private MainActivity parent;
	public AppPanel appPanel;
	private String tableName;
	/**
	 * Defaults to true and is overridden only when the attribute is non-empty, so a missing
	 * attribute keeps the dialog.
	 */
	private boolean showDialog = true; 
	private boolean useScript;
	private String script;
	private String sql;
	/**
	 * Per-row ids read from the "newid1", "newid2", … keys of a new-API response, in order.
	 */
	private List<String> newIds = new ArrayList<String>();
	/**
	 * Index of the dataset record being written; it is public so another ActionSave's getValue can
	 * use it to pick an entry from newIds.
	 */
	public int currentRow;
	public ActionScreen screen;
	
	public ActionSave(MainActivity parent) {
		this.parent = parent;
	}
	@Override
	public boolean isMultiSearch() {
		return false;
	}
	public void init(List<String> attributes) {
		tableName = LannelixUtils.asString("$0023", attributes);
		deleteRowsBeforeSave = LannelixUtils.asBoolean("$0110", attributes);
		updateOrAdd = LannelixUtils.asBoolean("$0151", attributes);
		actionValue = LannelixUtils.asString("$0087", attributes);
		ignoreError = LannelixUtils.asBoolean("$0217", attributes);
		// The third argument makes stopOnError true when the attribute is absent.
		stopOnError = LannelixUtils.asBoolean("$0253", attributes, true);
		goToError = LannelixUtils.asString("$0078", attributes);
		timeout = LannelixUtils.asInteger("$0340", attributes) * 1000;
		if (!LannelixUtils.asString("$0166", attributes).equals("")) {
			showDialog = LannelixUtils.asBoolean("$0166", attributes);
		};
		// The add flag is checked first, so add wins if both flags are set.
		if (LannelixUtils.asBoolean("$0085", attributes)) {
			operation = SAVE_OPERATION_ADD;
		} else
		if (LannelixUtils.asBoolean("$0086", attributes)) {
			operation = SAVE_OPERATION_UPDATE;
		} else {
			parent.reportError("Error in action " + getName() + "\nUnknown save operation", "");						
		};
		// A flat ';' list with four entries per field: enabled flag, display name, action name,
		// local name. For example, "1;Price;edP;price;0;Qty;edQ;qty" gives two fields, and only
		// the first is enabled. Integer division drops a short tail: 9 entries give 2 fields.
		List<String> fieldList = LannelixUtils.getList2(LannelixUtils.asString("$0027", attributes), ";");
		int fieldCount = fieldList.size() / 4;
		for (int fieldNo = 0; fieldNo < fieldCount; fieldNo++) {
			RapField field = new RapField();
			field.enabled = fieldList.get(4 * fieldNo + 0).equals("1");
			field.displayName = fieldList.get(4 * fieldNo + 1);
			field.localName = fieldList.get(4 * fieldNo + 3);
			field.actionName = fieldList.get(4 * fieldNo + 2);
			fields.add(field);
		};
		useScript = LannelixUtils.asBoolean("$0219", attributes);
		script = LannelixUtils.asString("$0220", attributes);		
	}	
	@Override
	public 	void setValue (String fieldName, String value) {
		
	}
	@Override
	public String validate() {
		return "";
	}
	@Override
	public 	String getName() {
		return name;
	}
	
	/**
	 * Returns FLOW_NEXT when the save finished here, FLOW_WAIT when a callback will resume the
	 * runner, FLOW_CONTINUE when there is nothing to send or after an error jump, and FLOW_STOP on
	 * a stopping error.
	 */
	@Override
	public int execute(Runner runner) {
		try {
			RapTable table = appPanel.tableByName(tableName);
			if (table.tableType == 0 || table.tableType == 1) { // local save			
				// The table is created before the delete and the save so both statements have a
				// target.
				if (!parent.tableExists(LannelixUtils.getTableName(table, appPanel))) {
					LannelixUtils.createLocalTable(parent, appPanel, table, "");
				};
				if (deleteRowsBeforeSave) {
					LannelixUtils.db.executeSQL("DELETE FROM " + LannelixUtils.getTableName(table, appPanel));
				};
				saveToLocalTable(table);
				return FLOW_NEXT;
			} else if (table.tableType == 2 && table.offline) { 
				saveToLocalTable(table);
				return FLOW_NEXT;
			} else { // remote save
				Action action = null;
				// The action named by actionValue is only a candidate in update mode, and it is
				// kept only if it is multi-search.
				if (operation == SAVE_OPERATION_UPDATE) {
					action = appPanel.findAction(actionValue);
				};
				if (action != null) {
					action = (action.isMultiSearch()?action:null);
				};				
				boolean useData = false;
				if (useScript) {
					useData = true;
				} else {
					// Until a multi-search action is found, each enabled field's action is tried
					// in turn, so the first multi-search one becomes the row source. Any enabled
					// field sets useData.
					for (int i = 0; i < fields.size(); i++) {
						if (fields.get(i).enabled) {
							if (action == null) {
								action = appPanel.findAction(fields.get(i).actionName);
								action = (action != null && action.isMultiSearch()?action:null);
							};
							useData = true;
						}
					}
				};
				
				// With no script and no enabled field, no request is sent.
				if (!useData) {
					return FLOW_CONTINUE;
				};
				
				
				if (LannelixUtils.newApi) { // new API
					CDSRequest2 request = new CDSRequest2();
	  				request.appPanel = appPanel;
	  				request.listener = this;
	  				request.UseJSONServer = !table.useIntegrationServer;
	  				request.timeout = timeout;
	  				request.request.put("cmd","Save");
	  				request.request.put("appid",LannelixUtils.appID);
	  				request.request.put("client","android");
	  				request.request.put("dbname", LannelixUtils.CdsServer);
	  				request.request.put("user", LannelixUtils.CdsUserName);
	  				request.request.put("pass", LannelixUtils.CdsPassword);
	  				request.request.put("table", LannelixUtils.getCdsId(table, appPanel));
	  				// Script mode sends only the generated script; otherwise the type comes from
	  				// the operation and updateOrAdd.
	  				if (this.useScript) {
		  				sql = LannelixUtils.getScriptCds(script, this, parent, fields);					
		  				request.request.put("type", "script");
		  				request.request.put("script", sql);
	  				} else {
	  					if (operation == SAVE_OPERATION_ADD) {
	  						request.request.put("type", "insert");
	  					} else if (updateOrAdd){
	  						request.request.put("type", "updateadd");
	  					} else {
	  						request.request.put("type", "update");
	  					};
	  					// The script text is built and sent even in row mode, next to the Rows
	  					// array.
	  					sql = LannelixUtils.getScriptCds(script, this, parent, fields);
		  				request.request.put("dateformat", LannelixUtils.getDateFormat(parent));
	  					request.request.put("script", sql);	  					
	  					JSONArray jsonArray = new JSONArray();
	  					JSONObject jsonRow;
	  					if (action != null) {
	  						MemoryDataset data = action.getDataset();
	  						data.first();
	  						// The cursor starts at the first record and moves by data.next each
	  						// pass, so each JSON row is built while its record is current.
	  						for (int i = 0; i < data.getRecordCount(); i++) {
	  							currentRow = i;
	  							jsonRow = new JSONObject();
	  							if (operation == SAVE_OPERATION_UPDATE) {
	  								jsonRow.put("id", appPanel.getActionValue(actionValue));
	  							};	  						
	  							  							  				
	  							for (int ii = 0; ii < fields.size(); ii++) {
	  								if (fields.get(ii).enabled) {
	  									jsonRow.put(LannelixUtils.getCdsFieldId(parent, getName(), table, fields.get(ii)), appPanel.getActionValue(fields.get(ii).actionName));
	  								}
	  							}; 					
	  							jsonArray.put(jsonRow);
	  							data.next();
	  						};
	  					} else {
							jsonRow = new JSONObject();
	  						if (operation == SAVE_OPERATION_UPDATE) {
	  							jsonRow.put("id", appPanel.getActionValue(actionValue));
	  						};	  					
	  						for (int ii = 0; ii < fields.size(); ii++) {
	  							if (fields.get(ii).enabled) {
		  							jsonRow.put(LannelixUtils.getCdsFieldId(parent, getName(), table, fields.get(ii)), appPanel.getActionValue(fields.get(ii).actionName));
	  							}
	  						}; 					
							jsonArray.put(jsonRow);	  						
	  					}; 					
	  					request.request.put("Rows", jsonArray);
	  				}
	  				
	  				
	  				// A background runner blocks on executeNow and handles the reply here, so no
	  				// callback fires. Otherwise the request runs on its own and onTaskCompleted2
	  				// resumes the runner.
	  				if (runner.background) {
	  					JSONObject jsonObject = request.executeNow();
	  					// An empty "error" string means success.
	  					if (!jsonObject.getString("error").equals("")) {
	  						throw new RuntimeException(jsonObject.getString("error"));
	  					};
	  					if (jsonObject.has("newid")) {
	  						newId = jsonObject.getString("newid");
	  					};
			        	return FLOW_NEXT;
	  				} else {
	  					if (showDialog)
	  						parent.showWorkingDialog2("Saving...");
		  				request.execute();
			        	return FLOW_WAIT;
	  				}
				} else {
					// Older request format: one CDSLine per row, with the update target passed
					// separately as updateAll and updateRow.
					List<CDSLine> cdsLines = new ArrayList<CDSLine>();
					CDSServer server = null;			
					boolean updateAll = false;
					String updateRow = "";
					if (action != null) {
						MemoryDataset data = action.getDataset();
						data.first();						
						for (int i = 0; i < data.getRecordCount(); i++) {
							currentRow = i;
							if (operation == SAVE_OPERATION_UPDATE) {
								// updateAll and updateRow are set only for updates; inserts send false
								// and an empty string.
								updateAll = true;
								updateRow = appPanel.getActionValue(actionValue);
							};
							CDSLine line = new CDSLine();
							for (int ii = 0; ii < fields.size(); ii++) {
								if (fields.get(ii).enabled) {
								line.fields.add(addCdsField(table, fields.get(ii)));			
								}
							}
							cdsLines.add(line);
							data.next();
						}
					} else { // 1 line
						if (operation == SAVE_OPERATION_UPDATE) {
							updateAll = true;
							updateRow = appPanel.getActionValue(actionValue);
						};
						CDSLine line = new CDSLine();
						for (int ii = 0; ii < fields.size(); ii++) {
							if (fields.get(ii).enabled) {
							line.fields.add(addCdsField(table, fields.get(ii)));			
							}
						}
						cdsLines.add(line);			
					};
					server = new CDSServer();
					server.appPanel = appPanel;
					server.listener = this;
					server.buildRequest("Save", this.name, table.tableName, table.cdsId.toString(), "", "", "", cdsLines, updateAll, updateRow, false, "", !table.useIntegrationServer);			
					// Unlike the new-API path, this path shows the dialog without checking
					// showDialog.
					parent.showWorkingDialog2("Saving...");
					server.execute();			
					return FLOW_WAIT;
				}			
			}
		} catch (Exception e) {
			// Errors are logged first. A background runner just jumps to goToError and falls
			// through to FLOW_CONTINUE. In the foreground the error is shown unless ignoreError is
			// set, and then the runner stops or jumps.
			LannelixUtils.addError("Error in action " + getName(), e.getLocalizedMessage());
			if (runner.background) {
  				runner.goToAction(goToError);
			} else {
					if (!ignoreError)					
						parent.reportError("Error in action " + getName(), e.getLocalizedMessage());
				if (stopOnError) {
					return FLOW_STOP;
				} else {
	  				runner.goToAction(goToError);
		        	return FLOW_CONTINUE;
				}
			}				
        	return FLOW_CONTINUE;
		}		
	}
	@Override
	public	void onTaskCompleted(CDSServer server) {
		try {
			if (server.response.getBoolean("Error")) {
				throw new RuntimeException(server.response.getString("Message"));
			};
			// execute returned FLOW_WAIT, so the runner only moves on once it is advanced here and
			// run() is called again.
			appPanel.mainRunner.goToNextAction();
			appPanel.run();
		} catch (Exception e) {
			LannelixUtils.addError("Error in action " + getName(), e.getLocalizedMessage());
			if (!ignoreError)
				parent.reportError("Error in action " + getName(), e.getLocalizedMessage());
			if (stopOnError) {
				appPanel.stop();
			} else {
  				appPanel.mainRunner.goToAction(goToError);
				appPanel.run();
			}			
		}
		
	};
	@Override
	public void onTaskCompleted2(CDSRequest2 request) {
		try {
			if (!request.response.getString("error").equals("")) {
				throw new RuntimeException(request.response.getString("error"));
			};
			if (request.response.has("newid")) {
				newId = request.response.getString("newid");
			};
			newIds.clear();
			// Reads numbered keys until the first missing one: with newid1, newid2 and newid4
			// present, two ids are kept.
			int i = 1;
			while (request.response.has("newid" + Integer.toString(i))) {
				newIds.add(request.response.getString("newid" + Integer.toString(i)));
				i++;
			}
			appPanel.mainRunner.goToNextAction();
			appPanel.run();
		} catch (Exception e) {
			LannelixUtils.addError("Error in action " + getName(), e.getLocalizedMessage());
			if (!ignoreError)
				parent.reportError("Error in action " + getName(), e.getLocalizedMessage());
			if (stopOnError) {
				appPanel.stop();
			} else {
  				appPanel.mainRunner.goToAction(goToError);
				appPanel.run();
			}			
		}
	}
	/**
	 * Builds one field for the older request. The local name "ItemNom" maps to CDS id "0"; other
	 * fields are looked up by display name.
	 */
	private CDSField addCdsField(RapTable table, RapField field) {
		CDSField cdsField = new CDSField();
		cdsField.DbInternalName = "";
		cdsField.DbPublicName = field.displayName;
		if (field.localName.equals("ItemNom")) {
			cdsField.CDSInternalName = "0";
		} else {
			cdsField.CDSInternalName = table.findFieldByDisplayName(field.displayName).cdsId;
		};
	    cdsField.DataValue = appPanel.getActionValue(field.actionName);
		return cdsField;
	}
	@Override
	public boolean isControl() {
		return false;
	}
	@Override
	public MemoryDataset getDataset(){
		return null;
	}
	@Override
	public void translate(MemoryDataset data, int translationField) {

	};
	@Override
	public String getValue(String fieldName, Action callingAction) {
		if (fieldName.equals("Id")) {
			return newId;
		}
		if ((fieldName.equals("Id[row]")) && callingAction instanceof ActionSave) {
			ActionSave actionSave = (ActionSave)callingAction;
			return newIds.get(actionSave.currentRow);
		}		
		return "";
	}
	@Override
	public void notify(int type, String info) {
		
	}
	@Override
	public ActionScreen getScreen() {
		return screen;
	}
	@Override
	public void addCallStack(JSONObject jsonObject) throws JSONException {
		if (useScript) {
			jsonObject.put("sql", sql);
		} else {
			JSONArray jsonArray = new JSONArray();
			RapTable table = appPanel.tableByName(tableName);
			JSONObject jsonField; 
  			for (int i = 0; i < fields.size(); i++) {
  				if (fields.get(i).enabled) {
  					table.findFieldByLocalName(fields.get(i).localName);
  					jsonField = new JSONObject();
  					jsonField.put("name", fields.get(i).localName);
  					jsonField.put("value", appPanel.getActionValue(fields.get(i).actionName));
  					jsonArray.put(jsonField);
				}
			};
			jsonObject.put("row", jsonArray);
		}		
	}
	/**
	 * Picks the row source the same way execute does, then writes one row per record or a single
	 * row.
	 */
	public void saveToLocalTable(RapTable table) {
		if (!useScript) {
			Action action = null;
			if (operation == SAVE_OPERATION_UPDATE) {
				action = appPanel.findAction(actionValue);
			};
			if (action != null) {
				action = (action.isMultiSearch()?action:null);
			};				
			boolean useData = false;
			for (int i = 0; i < fields.size(); i++) {
				if (fields.get(i).enabled) {
					if (action == null) {
						action = appPanel.findAction(fields.get(i).actionName);
						action = (action != null && action.isMultiSearch()?action:null);
					};
					useData = true;
				}
			}
			
			if (useData) {
				if (action != null) {
					MemoryDataset data = action.getDataset();
					// All records are written in one transaction while holding the db lock.
					// endTransaction in finally keeps the rows only if setTransactionSuccessful
					// was reached, so an exception partway through discards every row.
					if (data.getRecordCount() > 0) {
						data.first();
						synchronized (LannelixUtils.db) {
							LannelixUtils.db.database.beginTransaction();
							try {
								for (int i = 0; i < data.getRecordCount(); i++) {
									currentRow = i;
									if (operation == SAVE_OPERATION_ADD) {
										doInsert(table, false);
									} else {
										doUpdate(table, false);
									};								
									data.next();
								};
								LannelixUtils.db.database.setTransactionSuccessful();
							} finally {
								LannelixUtils.db.database.endTransaction();
							};								
						};
					}
				} else {
					// A single row uses the syncing variants; the per-record loop above uses the
					// NoSync ones.
					if (operation == SAVE_OPERATION_ADD) {
						doInsert(table, true);
					} else {
						doUpdate(table, true);
					};								
				}				
			}						
		} else {
			// Script mode builds SQL from the table's own fields and runs it directly.
			sql = LannelixUtils.getScriptSql(script, this, parent, table.fields);
 			LannelixUtils.db.systemExecuteSQL(sql);					
		}				
	}
	/**
	 * For type 2 tables the row is marked with cds_add. Number values have the locale decimal
	 * separator replaced by '.', so "3,5" under a comma locale is stored as "3.5". newId takes the
	 * insert's returned id.
	 */
	private void doInsert(RapTable table, boolean sync) {
		ContentValues values = new ContentValues();
		if (table.tableType == 2) {
			values.put("cds_add", "1");
		};
		String value;
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).enabled) {
				if (table.findFieldByLocalName(fields.get(i).localName).dataType.equals("Number")) {
					DecimalFormatSymbols dfs = new DecimalFormatSymbols();
					value = appPanel.getActionValue(fields.get(i).actionName, this).replace(dfs.getDecimalSeparator(), '.');
				} else {
					value = appPanel.getActionValue(fields.get(i).actionName, this);						
				};
				values.put(fields.get(i).localName, value);
			};
		};
		if (sync) {
			newId = Long.toString(LannelixUtils.db.insert(LannelixUtils.getTableName(table, appPanel), values));
		} else {
			newId = Long.toString(LannelixUtils.db.insertNoSync(LannelixUtils.getTableName(table, appPanel), values));
		}
	}
	/**
	 * With updateOrAdd, the row is written by replace and newId takes its result. ItemNom is set
	 * from actionValue only when the table has no primary key. Otherwise the row matching ItemNom
	 * is updated and newId is left unchanged.
	 */
	private void doUpdate(RapTable table, boolean sync) {
		ContentValues values = new ContentValues();
		String value;
	    DecimalFormatSymbols dfs;
		if (updateOrAdd) {
			if (table.primaryKey.equals("")) {
				values.put("ItemNom", appPanel.getActionValue(actionValue, this));
			}; 	    			
			if (table.tableType == 2) {
				values.put("cds_update", "1");
			};    		    						
			for (int i = 0; i < fields.size(); i++) {
				if (fields.get(i).enabled) {
					if (table.findFieldByLocalName(fields.get(i).localName).dataType.equals("Number")) {
						dfs = new DecimalFormatSymbols();
						value = appPanel.getActionValue(fields.get(i).actionName, this).replace(dfs.getDecimalSeparator(), '.');
					} else {
						value = appPanel.getActionValue(fields.get(i).actionName, this);						
					};
					values.put(fields.get(i).localName, value);
				};
			};
			if (sync) {
				newId = Long.toString(LannelixUtils.db.replace(LannelixUtils.getTableName(table, appPanel), values));
			} else {
				newId = Long.toString(LannelixUtils.db.replaceNoSync(LannelixUtils.getTableName(table, appPanel), values));
			}
		} else {
			for (int i = 0; i < fields.size(); i++) {
				if (table.tableType == 2) {
					values.put("cds_update", "1");
				};    		    						
				if (fields.get(i).enabled) {
					if (table.findFieldByLocalName(fields.get(i).localName).dataType.equals("Number")) {
						dfs = new DecimalFormatSymbols();
						value = appPanel.getActionValue(fields.get(i).actionName, this).replace(dfs.getDecimalSeparator(), '.');
					} else {
						value = appPanel.getActionValue(fields.get(i).actionName, this);						
					};
					values.put(fields.get(i).localName, value);
				};
			};
			if (sync) {
				// The key value is escaped and quoted with sqlEscapeString before being put into
				// the WHERE clause.
				LannelixUtils.db.update(LannelixUtils.getTableName(table, appPanel), values, "ItemNom=" + DatabaseUtils.sqlEscapeString(appPanel.getActionValue(actionValue)));
			} else {
				LannelixUtils.db.updateNoSync(LannelixUtils.getTableName(table, appPanel), values, "ItemNom=" + DatabaseUtils.sqlEscapeString(appPanel.getActionValue(actionValue)));
			}
		};
	}
}
