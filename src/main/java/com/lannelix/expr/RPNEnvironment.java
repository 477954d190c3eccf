/*
 * Keeps a sorted table from function names to classes and creates function objects from it for the
 * parser. The table starts empty, so RegisterFunctions or RegisterFunction must fill it before an
 * expression is parsed. Until then every identifier falls through to variable lookup. FindFunction
 * makes a new instance on each call and binds it to the calling RPNExpr. CalcDataField is the hook
 * that bracketed fields reach during evaluation, and this version rejects every field.
 */
package com.lannelix.expr;

import java.util.SortedMap;
import java.util.TreeMap;

public class RPNEnvironment {

    /**
     * The parser looks names up upper-cased, so only upper-case keys can match; the TreeMap keeps
     * getFunctionList in name order.
     */
    private SortedMap<String, Class> functionList = new TreeMap<String, Class>();

    /**
     * Registers the built-in names; nothing else in this class fills the table.
     */
    public void RegisterFunctions()
    {
         RegisterFunction("ABS", RPNFunctionABS.class);
         RegisterFunction("CHECK", RPNFunctionCHECK.class);
         RegisterFunction("CHR", RPNFunctionCHR.class);
         RegisterFunction("COPY", RPNFunctionCOPY.class);
         RegisterFunction("DATE", RPNFunctionDATE.class);
         RegisterFunction("DATETOSTR", RPNFunctionDATETOSTR.class);
         RegisterFunction("DAY", RPNFunctionDAY.class);
         RegisterFunction("DIFFDATE", RPNFunctionDIFFDATE.class);
         RegisterFunction("DIFFTIME", RPNFunctionDIFFTIME.class);
         RegisterFunction("DIV", RPNFunctionDIV.class);
         RegisterFunction("GUID", RPNFunctionGUID.class);
         RegisterFunction("IF", RPNFunctionIF.class);
         RegisterFunction("INCMONTH", RPNFunctionINCMONTH.class);
         RegisterFunction("INCDATE", RPNFunctionINCDATE.class);
         RegisterFunction("INCTIME", RPNFunctionINCTIME.class);
         RegisterFunction("ISDATE", RPNFunctionISDATE.class);
         RegisterFunction("ISNUM", RPNFunctionISNUM.class);
         RegisterFunction("LEN", RPNFunctionLEN.class);
         RegisterFunction("LOWER", RPNFunctionLOWER.class);
         RegisterFunction("MOD", RPNFunctionMOD.class);
         RegisterFunction("MONTH", RPNFunctionMONTH.class);
         RegisterFunction("NEWLINE", RPNFunctionNEWLINE.class);
         RegisterFunction("NOW", RPNFunctionNOW.class);
         RegisterFunction("NUMTOSTR", RPNFunctionNUMTOSTR.class);
         RegisterFunction("PAD", RPNFunctionPAD.class);
         RegisterFunction("POS", RPNFunctionPOS.class);
         RegisterFunction("REPLACE", RPNFunctionREPLACE.class);
         RegisterFunction("ROUND", RPNFunctionROUND.class);
         RegisterFunction("ROUNDTO", RPNFunctionROUNDTO.class);
         RegisterFunction("SQLENCODE", RPNFunctionSQLENCODE.class);
         RegisterFunction("STRTODATE", RPNFunctionSTRTODATE.class);
         RegisterFunction("STRTONUM", RPNFunctionSTRTONUM.class);
         RegisterFunction("STRTOTIME", RPNFunctionSTRTOTIME.class);
         RegisterFunction("TIMETOSTR", RPNFunctionTIMETOSTR.class);
         RegisterFunction("TRIM", RPNFunctionTRIM.class);
         RegisterFunction("UPPER", RPNFunctionUPPER.class);
         RegisterFunction("YEAR", RPNFunctionYEAR.class);
        RegisterFunction("CHECKSUM", RPNFunctionCHECKSUM.class);
        RegisterFunction("FORMATFLOAT", RPNFunctionFORMATFLOAT.class);
    }

    /**
     * Returns the field itself, so changes made through it affect later lookups.
     */
    public final SortedMap<String, Class> getFunctionList()
    {
        return functionList;
    }

    /**
     * A name that is already present is replaced by the new class.
     */
    public final void RegisterFunction(String FuncName, Class funcClass)
    {
        functionList.put(FuncName, funcClass);
    }

    /**
     * Reached from RPNDataField.GetValue with a null Value; this version throws for any name, so
     * fields need a subclass that overrides it.
     */
    public void CalcDataField(String FieldName, Object Value){
        throw new RuntimeException("Can't find DataField " + FieldName + ".");
    }

    /**
     * Returns a fresh instance with Owner set, so each use in an expression has its own Params.
     * Null comes back in three cases: the name is not registered (get yields null and the
     * resulting exception is swallowed), instantiation fails, or the class is not an RPNFunction.
     * On null the parser tries the name as a variable.
     */
    public final RPNFunction FindFunction(RPNExpr Owner, String FunctionName){
        RPNFunction result = null;
        Class functionClass = functionList.get(FunctionName);
        try{
            Object instance = functionClass.newInstance();
            if (instance instanceof RPNFunction) {
                ((RPNFunction)instance).Owner = Owner;
                result = (RPNFunction)instance;
            }
        }
        catch(Exception ignored){

        };
        return result;
    }
}
