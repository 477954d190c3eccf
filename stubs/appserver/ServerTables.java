// Stand-in for the app server's server tables (part of AppServer, see there): the commands Struct, Search, Save,
// Operation and the old CDS API, computed on one SQLite file. A table is named by its cdsId and has the columns
// Unique_Id INTEGER PRIMARY KEY, last_changed, then the fields named by their cdsId. Column id "0" or "ItemNom"
// stands for Unique_Id. A script is SQL text with the values inlined by the client; it runs as it is, after its
// field references "[@name]" became the column "[name]".
package appserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

class ServerTables {
    private final Connection db;

    ServerTables(File dbFile) throws Exception {
        dbFile.getParentFile().mkdirs();
        boolean created = !dbFile.exists();
        db = org.sqlite.JDBC.createConnection("jdbc:sqlite:" + dbFile.getPath(), new Properties());
        // a new database gets the tables that server.sql beside it defines
        File sql = new File(dbFile.getParentFile(), "server.sql");
        if (created && sql.isFile()) {
            try (Statement statement = db.createStatement()) {
                for (String command : new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8).split(";"))
                    if (!command.trim().isEmpty())
                        statement.executeUpdate(command);
            }
        }
    }

    void close() throws Exception {
        db.close();
    }

    /** Lines[0].columns: every column of the table with its declared type. */
    void struct(JSONObject request, JSONObject reply) throws Exception {
        JSONArray columns = new JSONArray();
        try (PreparedStatement statement = db.prepareStatement("SELECT name, type FROM pragma_table_info(?)")) {
            statement.setString(1, request.getString("table"));
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next())
                    columns.put(new JSONObject().put("FieldName", rs.getString(1)).put("DataType", rs.getString(2)));
            }
        }
        if (columns.length() == 0)
            throw new RuntimeException("No table " + request.getString("table"));
        reply.put("Lines", new JSONArray().put(new JSONObject().put("columns", columns)));
    }

    /**
     * Rows of the table: the requested Columns (all without Columns) where any search column (columnId, ";"-separated)
     * compares to search1 as "what" says, or what the script selects (a script not starting with SELECT is the WHERE
     * condition). Ordered by Unique_Id, paged by limit/offset. Each row has "id" (Unique_Id) and a key per column.
     */
    void search(JSONObject request, JSONObject reply) throws Exception {
        String table = quote(request.getString("table"));
        List<Object> params = new ArrayList<>();
        String sql;
        if (!request.optString("script").isEmpty()) {
            sql = script(request.getString("script"));
            if (!sql.trim().toLowerCase().startsWith("select"))
                sql = "SELECT * FROM " + table + " WHERE " + sql;
        } else {
            JSONArray columns = request.optJSONArray("Columns");
            String select = "*";
            if (columns != null && columns.length() > 0) {
                select = "Unique_Id";
                for (int i = 0; i < columns.length(); i++) {
                    String name = columns.getJSONObject(i).getString("FieldName");
                    select += ", " + column(name) + " AS " + quote(name);
                }
            }
            List<String> searchColumns = new ArrayList<>();
            for (String id : request.optString("columnId").split(";"))
                if (!id.isEmpty())
                    searchColumns.add(column(id));
            String what = request.optString("what", "Equal");
            sql = "SELECT " + select + " FROM " + table;
            if (what.equals("Unique")) {
                // one row per distinct value of the search columns
                sql += " GROUP BY " + String.join(", ", searchColumns) + " ORDER BY " + String.join(", ", searchColumns);
            } else {
                List<String> conditions = new ArrayList<>();
                for (String column : searchColumns) {
                    String value = request.optString("search1");
                    if (what.equals("Equal"))
                        conditions.add(column + " = ?");
                    else if (what.equals("Not Equal"))
                        conditions.add(column + " <> ?");
                    else if (what.equals("Containing")) {
                        conditions.add(column + " LIKE ?");
                        value = "%" + value + "%";
                    } else if (what.equals("Less than"))
                        conditions.add(column + " < ?");
                    else if (what.equals("Greater than"))
                        conditions.add(column + " > ?");
                    else if (what.equals("Between")) {
                        conditions.add("(" + column + " > ? AND " + column + " < ?)");
                        params.add(value);
                        value = request.optString("search2");
                    } else
                        throw new RuntimeException("Unknown search " + what);
                    params.add(value);
                }
                if (!conditions.isEmpty())
                    sql += " WHERE " + String.join(" OR ", conditions);
                sql += " ORDER BY Unique_Id";
            }
        }
        if (request.optInt("limit") > 0) {
            sql = "SELECT * FROM (" + sql + ") LIMIT ? OFFSET ?";
            params.add(request.optInt("limit"));
            params.add(request.optInt("offset"));
        }
        JSONObject types = new JSONObject();
        JSONArray rows = new JSONArray();
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++)
                types.put(meta.getColumnLabel(i), String.valueOf(meta.getColumnTypeName(i)).toUpperCase());
            while (rs.next()) {
                JSONObject row = new JSONObject().put("id", "0");
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String value = rs.getString(i) == null ? "" : rs.getString(i);
                    row.put(meta.getColumnLabel(i), value);
                    if (meta.getColumnLabel(i).equals("Unique_Id"))
                        row.put("id", value);
                }
                rows.put(row);
            }
        }
        reply.put("DataTypes", types);
        reply.put("Rows", rows);
    }

    /**
     * type script runs the script; insert adds each row of Rows (with Unique_Id = "id" when given); update changes the
     * row whose Unique_Id is "id" (an error when there is none); updateadd adds it then. last_changed is set to now.
     * newid is the Unique_Id of the last row, newid1, newid2... of each row.
     */
    void save(JSONObject request, JSONObject reply) throws Exception {
        String table = quote(request.getString("table"));
        String type = request.getString("type");
        if (type.equals("script")) {
            try (Statement statement = db.createStatement()) {
                statement.executeUpdate(script(request.getString("script")));
            }
            return;
        }
        JSONArray rows = request.getJSONArray("Rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String id = row.optString("id");
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("id") && !key.equals("0")) {
                    names.add(quote(key));
                    values.add(row.getString(key));
                }
            }
            int changed = 0;
            if (!type.equals("insert")) {
                if (id.isEmpty())
                    throw new RuntimeException("No id to " + type);
                String set = "last_changed = CURRENT_TIMESTAMP";
                for (String name : names)
                    set += ", " + name + " = ?";
                List<Object> params = new ArrayList<>(values);
                params.add(id);
                changed = update("UPDATE " + table + " SET " + set + " WHERE Unique_Id = ?", params);
                if (changed == 0 && type.equals("update"))
                    throw new RuntimeException("No row " + id + " in " + request.getString("table"));
            }
            if (changed == 0) {
                if (!id.isEmpty()) {
                    names.add("Unique_Id");
                    values.add(id);
                }
                String marks = "";
                for (String name : names)
                    marks += ", ?";
                update("INSERT INTO " + table + " (last_changed" + (names.isEmpty() ? "" : ", " + String.join(", ", names))
                        + ") VALUES (CURRENT_TIMESTAMP" + marks + ")", values);
                id = scalar("SELECT last_insert_rowid()", new ArrayList<>());
            }
            reply.put("newid" + (i + 1), id);
            reply.put("newid", id);
        }
    }

    /** Rows[0].Result: numrows, delrow (rowId; the number of rows deleted), sum, min, max, average, distinct of columnId. */
    void operation(JSONObject request, JSONObject reply) throws Exception {
        String table = quote(request.getString("table"));
        String type = request.getString("type").toLowerCase();
        String column = column(request.optString("columnId"));
        String result;
        if (type.equals("numrows"))
            result = scalar("SELECT COUNT(*) FROM " + table, new ArrayList<>());
        else if (type.equals("delrow")) {
            List<Object> params = new ArrayList<>();
            params.add(request.getString("rowId"));
            result = String.valueOf(update("DELETE FROM " + table + " WHERE Unique_Id = ?", params));
        } else if (type.equals("sum"))
            result = scalar("SELECT TOTAL(" + column + ") FROM " + table, new ArrayList<>());
        else if (type.equals("min"))
            result = scalar("SELECT MIN(" + column + ") FROM " + table, new ArrayList<>());
        else if (type.equals("max"))
            result = scalar("SELECT MAX(" + column + ") FROM " + table, new ArrayList<>());
        else if (type.equals("average"))
            result = scalar("SELECT AVG(" + column + ") FROM " + table, new ArrayList<>());
        else if (type.equals("distinct"))
            result = scalar("SELECT COUNT(DISTINCT " + column + ") FROM " + table, new ArrayList<>());
        else
            throw new RuntimeException("Unknown operation " + type);
        reply.put("Rows", new JSONArray().put(new JSONObject().put("Result", result)));
    }

    /**
     * Old CDS API (Type Search/MultiSearch/Table/Save/Operation), answered through the commands above; the reply has
     * Error, Message and Lines (a search row starts with its Unique_Id).
     */
    JSONObject oldApi(JSONObject request) throws Exception {
        JSONObject reply = new JSONObject();
        try {
            String type = request.getString("Type");
            JSONArray lines = request.getJSONArray("Lines");
            JSONArray fields = lines.getJSONObject(0).getJSONArray("columns");
            JSONObject command = new JSONObject().put("table", request.getString("CDS_database_id"));
            JSONObject result = new JSONObject();
            JSONArray replyLines = new JSONArray();
            if (type.equals("Save")) {
                JSONArray rows = new JSONArray();
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject row = new JSONObject();
                    JSONArray columns = lines.getJSONObject(i).getJSONArray("columns");
                    for (int j = 0; j < columns.length(); j++)
                        row.put(columns.getJSONObject(j).getString("CDSInternalName"), columns.getJSONObject(j).getString("DataValue"));
                    if (request.getBoolean("Save_UpdateRow"))
                        row.put("id", request.getString("Save_update_Row_string"));
                    rows.put(row);
                }
                command.put("type", request.getBoolean("Save_UpdateRow") ? "update" : "insert").put("Rows", rows);
                save(command, result);
            } else if (type.equals("Operation")) {
                command.put("type", request.getString("Search_type")).put("columnId", request.getString("Search_ColumnID"))
                        .put("rowId", request.getString("Search_Phrase"));
                operation(command, result);
                replyLines.put(new JSONObject().put("columns", new JSONArray().put(new JSONObject()
                        .put("DataValue", result.getJSONArray("Rows").getJSONObject(0).getString("Result")))));
            } else {
                JSONArray columns = new JSONArray();
                for (int j = 0; j < fields.length(); j++)
                    columns.put(new JSONObject().put("FieldName", key(fields.getJSONObject(j).getString("CDSInternalName"))));
                command.put("Columns", columns);
                if (request.getBoolean("Search_Script"))
                    command.put("script", request.getString("Search_ScriptString"));
                else {
                    String what = request.getString("Search_type");
                    command.put("columnId", request.getString("Search_ColumnID")).put("search1", request.getString("Search_Phrase"))
                            .put("what", what.isEmpty() ? "Equal" : what);
                }
                search(command, result);
                JSONArray rows = result.getJSONArray("Rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONArray line = new JSONArray().put(new JSONObject().put("DbInternalName", "Unique_Id")
                            .put("DataValue", rows.getJSONObject(i).getString("id")));
                    for (int j = 0; j < fields.length(); j++) {
                        JSONObject field = fields.getJSONObject(j);
                        line.put(new JSONObject().put("DbInternalName", field.getString("CDSInternalName"))
                                .put("DbPublicName", field.getString("DbPublicName"))
                                .put("CDSInternalName", field.getString("CDSInternalName"))
                                .put("DataValue", rows.getJSONObject(i).optString(key(field.getString("CDSInternalName")))));
                    }
                    replyLines.put(new JSONObject().put("columns", line));
                }
            }
            reply.put("Error", false);
            reply.put("Message", "");
            reply.put("Lines", replyLines);
        } catch (Exception e) {
            reply = new JSONObject().put("Error", true).put("Message", AppServer.message(e));
        }
        return reply;
    }

    private static String key(String cdsId) {
        return cdsId.equals("ItemNom") ? "0" : cdsId;
    }

    private static String column(String cdsId) {
        return cdsId.equals("0") || cdsId.equals("ItemNom") ? "Unique_Id" : quote(cdsId);
    }

    private static String quote(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    private static String script(String script) {
        return script.replace("[@", "[");
    }

    private PreparedStatement prepare(String sql, List<Object> params) throws Exception {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++)
            statement.setObject(i + 1, params.get(i));
        return statement;
    }

    private int update(String sql, List<Object> params) throws Exception {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        }
    }

    /** The first value of the first row, "" for NULL. */
    private String scalar(String sql, List<Object> params) throws Exception {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            return rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
        }
    }
}
