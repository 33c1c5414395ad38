/*
 * Holds the settings of a list filter and turns its custom-field part into SQL for a
 * DbHelper.Selector. Plain settings live in values, keyed by the subclasses' CODE_* constants, and
 * custom-field criteria live in cfValues as (field type, value) pairs, alongside American-address
 * parts, tags and an uppercase search pattern. set, setAmericanAddressValue and search clear
 * wasUsed, while populateDbHelperSelect sets it, so wasUsed tells whether the current settings
 * have been applied. equals, clone and restore compare or copy these containers.
 */
package com.pelvetra.amocrm.utils.filter;

import android.util.Pair;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoCustomField;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.SparseArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Абстрактный класс, содержит значения для фильтра
 */
public abstract class Filter<T> implements Cloneable {

    /**
     * Значения
     */
    private SparseArray<Object> values;
    /**
     * Флаг, показывающий, был ли использован фильтр
     */
    private boolean wasUsed = false;

    /**
     * Содержит список копий тэгов сущностей
     */
    public LinkedHashSet<Integer> withTags;

    /**
     * Either null or the search text uppercased with the default locale and wrapped in % for a
     * LIKE match; for example, "abc" becomes "%ABC%".
     */
    private String searchText;

    /**
     * Готовые значения для полей
     */
    private SparseArray<Pair<Integer, Object>> cfValues;

    /**
     * Готовые данные для американского адреса
     */
    public SparseArray<String> mAmericanAddressValues;

    /**
     * Конструктор. Инициализирует список значений
     */
    protected Filter(){
        values = new SparseArray<Object>();
        cfValues = new SparseArray<Pair<Integer, Object>>();
        mAmericanAddressValues = new SparseArray<String>();
    }

    /**
     * Устанавливает значения поля
     * @param code - CODE_*
     */
    public void set(int code, Object value){
        values.put(code, value);
        wasUsed = false;
    }

    public void setAmericanAddressValue(String key, String value) {
        if (mAmericanAddressValues == null) {
            mAmericanAddressValues = new SparseArray<String>();
        }
        // Keys are numeric strings stored as ints; a non-numeric key throws NumberFormatException.
        mAmericanAddressValues.put(Integer.valueOf(key), value);
        wasUsed = false;
    }

    public void removeAmericanAddressValue(String key) {
        mAmericanAddressValues.delete(Integer.valueOf(key));
    }

    public HashMap<String, String> getAmericanAddressValues () {
        if (mAmericanAddressValues != null) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            for (int key : mAmericanAddressValues) {
                // Keys are turned back into strings, so a key set as "07" comes back as "7".
                hashMap.put(String.valueOf(key), mAmericanAddressValues.get(key));
            }
            return hashMap;
        } else {
            return new HashMap<String, String>();
        }
}

    /**
     * Возвращает значение по коду
     * @param code - CODE_*
     */
    public Object get(int code){
        return values.get(code);
    }

    /**
     * Возвращает значение по коду, приводит его к типу string
     * @param code - CODE_*
     */
    public String getString(int code) {
        return (String)values.get(code);
    }

    /**
     * Возвращает значение по коду, приводит его к типу integer
     * @param code - CODE_*
     */
    public Integer getInteger(int code) {
        return (Integer)values.get(code);
    }

    /**
     * Возвращает значение по коду, приводит его к типу long
     * @param code - CODE_*
     */
    public Long getLong(int code) {
        return (Long)values.get(code);
    }

    /**
     * Возвращает значение по коду, приводит его к типу List<Integer>
     */
    @SuppressWarnings("unchecked")
    public ArrayList<Integer> getIntegerList(int code){
        return (ArrayList<Integer>)values.get(code);
    }

    /**
     * Содержит ли фильтр значение и возвращает результат
     * @param code - проверяемый код
     * @return boolean
     */
    protected boolean containsCode(int code){
        return values.indexOfKey(code) >= 0;
    }

    /**
     * Восстанавливает значения в текущей системе из другой
     * @param filter - фильтр
     */
    public void restore(Filter filter){
        // Copies only the coded values, entry by entry. Tags, custom-field criteria and address
        // parts are reset to empty, while searchText and wasUsed keep their current state.
        values = new SparseArray<Object>();
        for(int i = 0; i < filter.values.size(); i++)
            values.append(filter.values.keyAt(i), filter.values.valueAt(i));

        withTags = new LinkedHashSet<>();
        cfValues = new SparseArray<>();
        mAmericanAddressValues = new SparseArray<>();
    }

    /**
     * @return Коды
     */
    public Integer[] getCodes(){
        // Codes come out in the SparseArray's index order.
        Integer [] res = new Integer[values.size()];
        for(int i = 0; i < values.size(); i++){
            res[i] = values.keyAt(i);
        }
        return res;
    }

    /**
     * The expected class of value depends on cf_type, as populateDbHelperSelect casts it: a Pair
     * of strings for number ranges and birthdays, a Pair of Dates for dates, an ArrayList of
     * Integer for multiselect and an Integer for checkboxes. Other types use its toString().
     * Unlike set, this does not clear wasUsed.
     */
    public void setCf(int cf_id, int cf_type, Object value){
        cfValues.put(cf_id, new Pair<Integer, Object>(cf_type, value));
    }

    public Pair<Integer, Object> getCf(int cf_id){
        return cfValues.get(cf_id);
    }

    public int [] getCfKeys(){
        int [] keys = new int[cfValues.size()];
        for(int i = 0; i < keys.length; i++)
            keys[i] = cfValues.keyAt(i);
        return keys;
    }

    public void populateDbHelperSelect(DbHelper.Selector slc, String _element_id, String element_type){
        // For each criterion, adds a WHERE condition and a LEFT JOIN of CustomFieldValue aliased
        // CF<id>, matched on field id, the given element id and type expressions, and the field
        // type, so the conditions can refer to CF<id>.value.
        for(int cf_id : getCfKeys()){
            Pair<Integer, Object> pField = getCf(cf_id);

            // An empty string form or a null criterion skips the field entirely, adding no
            // condition and no join.
            try {
                if(pField.second.toString().length() == 0)
                    continue;
            } catch (NullPointerException npe){
                continue;
            }

            switch(pField.first){
                case AmoCustomField.TYPE_NUMBER: //Numeric range
                    @SuppressWarnings("unchecked")
                    Pair<String, String> num = (Pair<String, String>)pField.second;
                    // Either bound may be empty; the value is cast to REAL so that, for example,
                    // "10" compares above "9".
                    if(num.first.length() > 0)
                        slc.selection.add("CAST(CF"+cf_id+".value AS REAL) >= ?",num.first);
                    if(num.second.length() > 0)
                        slc.selection.add("CAST(CF"+cf_id+".value AS REAL) <= ?",num.second);
                    break;
                case AmoCustomField.TYPE_SELECT:
                case AmoCustomField.TYPE_RADIO:
                    slc.selection.add("CF" + cf_id + ".value_enum = ?",
                                    pField.second.toString()
                    );
                    break;
                case AmoCustomField.TYPE_MULTISELECT://Multiselect
                    if(pField.second.getClass().equals(ArrayList.class)){
                        // Starts from the false term 1=2 so any number of OR terms can follow; an
                        // empty list yields a condition no row matches. value_enum | option equals
                        // value_enum only when the option's bits are already set: with value_enum
                        // 6, option 4 matches (6|4=6) and option 1 does not (6|1=7).
                        String sql = "(1=2";
                        for(int option : (ArrayList<Integer>)pField.second){
                            sql += " OR CF" + cf_id + ".value_enum = (CF" + cf_id + ".value_enum | " + option + ")";
                        }
                        sql += ")";
                        slc.selection.addSql(sql);
                    }
                    break;
                case AmoCustomField.TYPE_CHECKBOX: //Checkbox
                    // A stored 1 selects values equal to 1; any other Integer selects values other
                    // than 1.
                    slc.selection.addSql("CF" + cf_id + "." + "value" + " " + (((Integer)pField.second == 1) ? " = 1" : " <> 1"));
                    break;
                case AmoCustomField.TYPE_DATE: //Date range
                    // continue here applies to the for loop, so a date range that adds no
                    // condition also adds no join.
                    if (addDateSelection(slc, cf_id, pField)) continue;
                    break;
                case AmoCustomField.TYPE_BIRTHDAY: //Birthday range
                    if (addBirthDayDateSelection(slc, cf_id, pField)) continue;
                    break;
                default:
                    //Filter by same strings
                    slc.selection.add("CF" + cf_id + ".value LIKE ?",
                            "%" + pField.second.toString() + "%"
                    );
                    break;
            }

            // _element_id and element_type are pasted in as SQL expressions, not bound as
            // parameters.
            slc.tablesFrom += " LEFT JOIN CustomFieldValue AS CF"+cf_id+" ON " +
                    "CF"+ cf_id +".custom_field_id = " + cf_id +" AND " +
                    "CF"+ cf_id +"._element_id = " + _element_id + " AND " +
                    "CF"+ cf_id +".element_type = " + element_type + " AND " +
                    "CF"+ cf_id +".type = " + pField.first;
        }

        // Marks the current settings as applied to a selector.
        wasUsed = true;
    }

    /**
     * 14 case
     * Добавляет к рейнджу дат селекшен по дате дня рождения
     * @return true, если условие не добавлено
     */
    private boolean addBirthDayDateSelection(DbHelper.Selector slc, int cf_id, Pair<Integer, Object> pField) {
        //Filter by date range
        @SuppressWarnings("unchecked")
        Pair<String, String> birthDate = (Pair<String, String>)pField.second;
        if(birthDate.first != null && birthDate.second != null){
            String birthDateFrom = birthDate.first;
            String birthDateTo = birthDate.second;
            if (birthDateFrom != null && birthDateTo != null) {

                // Both bounds are compared with the stored date reduced to month-day form by
                // strftime('%m-%d'), so the year is ignored.
                slc.selection.addBetween("strftime('%m-%d', CF" + cf_id + ".value)", birthDateFrom, birthDateTo);
                return false;
            }
        }
        return true;
    }

    /**
     * 6 case
     * Добавляет к рейнджу дат селекшен
     * @return true, если условие не добавлено
     */
    private boolean addDateSelection(DbHelper.Selector slc, int cf_id, Pair<Integer, Object> pField) {
        //Filter by date range
        @SuppressWarnings("unchecked")
        Pair<Date, Date> date = (Pair<Date, Date>)pField.second;
        AmoAccount mAcc = AmoAccount.getInstance();
        // A range missing either end adds nothing.
        if(date.first == null || date.second == null)
            return true;

        String dateFrom = mAcc.getRawDateFromFormattedDate(date.first, false);
        // The end date is moved forward 86400000 ms (one day), so the upper bound is the raw form
        // of the day after the chosen end date.
        String dateTo = mAcc.getRawDateFromFormattedDate(new Date(date.second.getTime() + 86400000), false);

        // Either conversion returning null cancels the condition.
        if(dateFrom == null || dateTo == null)
            return true;

        slc.selection.addBetween("CF"+ cf_id +".value",
                dateFrom,
                dateTo
        );

        return false;
    }

    /**
     * Сравнивает два фильтра, возвращает результат
     */
    public boolean equals(Filter f){
        // This overloads rather than overrides Object.equals, so calls made through an Object
        // reference do not reach it.
        if(f == null || !getClass().getName().equals(f.getClass().getName()))
            return false;

        // The cheap size and address checks run before the entry-by-entry comparison.
        if (this.values.size() != f.values.size()
                || this.cfValues.size() != f.cfValues.size()
                || mAmericanAddressValues == null
                || !mAmericanAddressValues.equals(f.mAmericanAddressValues))
            return false;

        try {
            // A null stored value throws inside valuesDiffer, which is caught and counted as a
            // difference.
            if (valuesDiffer(f)) return false;
        } catch (NullPointerException npe){
            return false;
        }

        for(int cf_id : getCfKeys()){
            Pair<Integer, Object> p1 = getCf(cf_id);
            Pair<Integer, Object> p2 = f.getCf(cf_id);
            if(!p1.first.equals(p2.first) || !p1.second.equals(p2.second))
                return false;
        }

        // Tags and search text are compared null-aware: two nulls are equal, and one null alone is
        // not.
        if (this.withTags == null ? f.withTags != null : !this.withTags.equals(f.withTags))
            return false;

        if (searchText != null && !searchText.equals(f.searchText))
            return false;

        if (searchText == null && f.searchText != null)
            return false;

        return true;
    }

    private boolean valuesDiffer(Filter f) {
        boolean res = false;
        for(int i = 0; i < this.values.size(); i++) {
            int key = this.values.keyAt(i);
            // Looks each of this filter's codes up in the other; because equals has already
            // checked the sizes are equal, a missing code shows up as a mismatch against null.
            if (!this.values.get(key).equals(f.values.get(key))){
                res = true;
                break;
            }
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Filter<T> clone() throws CloneNotSupportedException {
        // super.clone copies fields by reference, so each container is replaced by its own clone;
        // the tag set's clone is shallow and shares its Integer elements.
        Filter<T> res = (Filter<T>) super.clone();
        res.values = this.values.clone();
        res.cfValues = this.cfValues.clone();
        res.mAmericanAddressValues = this.mAmericanAddressValues.clone();
        res.withTags = withTags == null ? null : (LinkedHashSet<Integer>) withTags.clone();
        res.searchText = searchText;
        return res;
    }

    /**
     * Очищает значения фильтра
     */
    public void clear(){
        // Resets values, criteria, search text and address parts, but keeps withTags and the
        // wasUsed flag.
        values = new SparseArray<Object>();
        cfValues = new SparseArray<Pair<Integer, Object>>();
        searchText = null;
        mAmericanAddressValues = new SparseArray<String>();
    }

    /**
     * Показывает, был ли применен фильтр
     */
    public boolean wasUsed(){
        return wasUsed;
    }

    public void wasUsed(boolean wasUsed){
        this.wasUsed = wasUsed;
    }

    public void search(String text) {
        // Null or empty text turns the search off by storing null.
        String searchText = (text != null && text.length() > 0) ? "%"+text.toUpperCase(Locale.getDefault())+"%" : null;
        // Stores the pattern and clears wasUsed whenever the new pattern is non-null and
        // different, or a pattern was already set. With no old and no new pattern nothing changes,
        // and re-entering the same text still clears wasUsed.
        if((searchText != null && !searchText.equals(this.searchText)) || this.searchText != null){
            wasUsed = false;
            this.searchText = searchText;
        }
    }

    public String getSearch(){
        return searchText;
    }
}
