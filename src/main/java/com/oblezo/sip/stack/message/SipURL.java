package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.util.EscapeUtil;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Базовый класс для URL. Управляет split/join первой компоненты URL.
 * Например, <code><i>sip</i>:<i>user</i>@<i>host</i>:<i>port</i>;<i>params</i></code>.
 */
public class SipURL implements Cloneable {
    /**
     * Протокол (sip, sips, tel), protocol[:]
     */
    String protocol = "sip";

    Map userParameters;
    /**
     * Имя пользователя.
     */
    String user;
    /**
     * Пароль пользователя. Если пароля нет, то null.
     */
    String password;
    /**
     * host = hostname | IPv4address | IPv6reference
     */
    String host;
    /**
     * port порт ресурса. Не обязательный. По умолчанию -1.
     */
    int port = -1;

    Map parameters;

    Map headers;

    String body = null;
    /** Только для чтения */
    boolean readOnly = false;

    /**
     * Пустой конструктор по умолчанию
     */
    public SipURL() {
        super();
    }

    /**
     * Основной конструктор.
     *
     * @param url String
     * @throws SipException SipException
     */
    public SipURL(String url) throws SipException {
        super();
        parse(url);
        // parse() leaves the URL locked; resetting here returns a freshly constructed URL that can
        // still be edited.
        readOnly = false;
    }

    /**
     * Null-aware equality: two nulls are equal, a null and a non-null are not.
     */
    private boolean strEquals(String str1, String str2) {
        if (str1 != null) {
            if (!str1.equals(str2)) {
                return false;
            }
        } else if (str2 != null) {
            return false;
        }
        return true;
    }

    /**
     * Same null rule as strEquals, comparing ignoring case.
     */
    private boolean strEqualsIgnoreCase(String str1, String str2) {
        if (str1 != null) {
            if (!str1.equalsIgnoreCase(str2)) {
                return false;
            }
        } else if (str2 != null) {
            return false;
        }
        return true;
    }

    /**
     * Соответствует ли текущий объект SipURL другому объекту SipURL.
     *
     * @param obj Object который нужно сравнить
     * @return true, если протокол (без учета регистра), пользователь, пароль, host, порт и параметры совпадают.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof SipURL)) {
            return false;
        }

        SipURL other = (SipURL) obj;

        // Only the protocol is compared ignoring case; user, password and host must match exactly.
        if (!strEqualsIgnoreCase(protocol, other.protocol)) {
            return false;
        }

        if (!strEquals(user, other.user)) {
            return false;
        }

        if (!strEquals(password, other.password)) {
            return false;
        }

        if (!strEquals(host, other.host)) {
            return false;
        }

        // Ports are compared through getPort, so an unset port equals its explicit default:
        // "sip:a@h" and "sip:a@h:5060" match.
        if (getPort() != other.getPort()) {
            return false;
        }

        if (!SipHeaderWithParam.areParametersEquals(userParameters, other.userParameters)) {
            return false;
        }

        if (!SipHeaderWithParam.areParametersEquals(parameters, other.parameters)) {
            return false;
        }

        if (!SipHeaderWithParam.areParametersEquals(headers, other.headers)) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        final int PARAM_PRIME = 29;
        int hash = 0;
        // Each field is folded in as hash * 29 plus its own hash, with 0 for null.
        hash = PARAM_PRIME * hash + (parameters != null ? parameters.hashCode() : 0);
        hash = PARAM_PRIME * hash + (userParameters != null ? userParameters.hashCode() : 0);
        hash = PARAM_PRIME * hash + (headers != null ? headers.hashCode() : 0);
        hash = PARAM_PRIME * hash + (protocol != null ? protocol.toLowerCase().hashCode() : 0);
        hash = PARAM_PRIME * hash + (user != null ? user.hashCode() : 0);
        hash = PARAM_PRIME * hash + (password != null ? password.hashCode() : 0);
        hash = PARAM_PRIME * hash + (host != null ? host.hashCode() : 0);
        hash = PARAM_PRIME * hash + getPort();
        return hash;
    }

    /**
     * Создать дубликат.
     *
     * @return клон.
     */
    public Object clone() {
        SipURL obj;
        try {
            obj = (SipURL) super.clone();
        } catch (CloneNotSupportedException exc) {
            throw new InternalError();
        }
        /** first level of deep . */
        obj.userParameters = getUserParametersClone();
        /** first level of deep . */
        obj.parameters = getParametersClone();
        /** first level of deep . */
        obj.headers = getHeadersClone();

        // The clone starts unlocked with no cached body, so it can be edited even when this URL is
        // locked.
        obj.body = null;
        obj.readOnly = false;
        return obj;
    }

    /**
     * Отдать нормализованную часть URL.
     *
     * @return String
     */
    String getNormalized() {
        StringBuilder result = new StringBuilder();

        // protocol, протокол по умолчанию не выводится
        String protocol = getProtocol();
        // The default "sip" scheme is omitted and any other scheme is lowercased. The host is
        // lowercased too, while user and password keep their case.
        if (!protocol.equalsIgnoreCase("sip")) {
            result.append(protocol.toLowerCase());
            result.append(':');
        }

        // user@
        if (hasUserName()) {
            result.append(getUserName());

            if (hasUserPassword()) {
                result.append(':');
                result.append(getUserPassword());
            }

            result.append('@');
        }

        // host
        result.append(getHost().toLowerCase());

        // port
        if (getPort() != getDefaultPort()) {
            result.append(':');
            result.append(getPort());
        }

        return result.toString();
    }

    void change() throws SipException {
        // Every checked mutator calls this first; it throws while the URL is locked.
        if (readOnly) {
            throw new SipException("The SipURL can't be changed, make clone and change it");
        }
    }

    void lock() {
        readOnly = true;
    }

    public void unlock() {
        readOnly = false;
        // Dropping the cache makes the next getBody() rebuild the text from the current fields.
        body = null; /** флаг, что кеш тела нужно синхронизировать . */
    }

    /**
     * Отдать протокол (scheme, sip или sips,tel
     *
     * @return String
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Проверить наличие протокола.
     *
     * @return boolean
     */
    public boolean hasProtocol() {
        return protocol != null;
    }

    /**
     * Установить протокол. Пустое значение игнорируется.
     *
     * @param protocol String
     * @throws SipException const
     */
    public void setProtocol(String protocol) throws SipException {
        change();
        if (protocol != null && protocol.length() != 0) {
            this.protocol = protocol;
        }
    }

    /**
     * Очистить протокол.
     *
     * @throws SipException const
     */
    public void removeProtocol() throws SipException {
        change();
        protocol = null;
    }

    /**
     * Отдать имя пользователя.
     *
     * @return String имя пользователя. Если имени нет, то null.
     */
    public String getUserName() {
        return user;
    }

    /**
     * Проверить наличие имени пользователя
     *
     * @return boolean
     */
    public boolean hasUserName() {
        return user != null;
    }

    /**
     * Установить имя пользователя.
     *
     * @param user String
     * @throws SipException SipException
     */
    public void setUserName(String user) throws SipException {
        change();
        // Null or empty leaves the current user name; removeUserName() clears it.
        if (user != null && user.length() != 0) {
            this.user = user;
        }
    }

    /**
     * Очистить.
     *
     * @throws SipException SipException
     */
    public void removeUserName() throws SipException {
        change();
        user = null;
    }

    /**
     * Отдать пароль пользователя для авторизации.
     *
     * @return String пароль, если его нет, то null.
     */
    public String getUserPassword() {
        return password;
    }

    /**
     * Проверить пароль
     *
     * @return boolean
     */
    public boolean hasUserPassword() {
        return password != null;
    }

    /**
     * Установить пароль пользователя для авторизации.
     *
     * @param password String
     * @throws SipException SipException
     */
    public void setUserPassword(String password) throws SipException {
        change();
        // Null or empty leaves the current password; removeUserPassword() clears it.
        if (password != null && password.length() != 0) {
            this.password = password;
        }
    }

    /**
     * Очистить пароль
     *
     * @throws SipException SipException
     */
    public void removeUserPassword() throws SipException {
        change();
        password = null;
    }

    /**
     * Возвращает литерально host из URL, который находится перед портом. (host:port)
     *
     * @return String host
     */
    public String getHost() {
        return host;
    }

    /**
     * Изменить host.
     *
     * @param host Новый host может отсутствовать.
     * @throws SipException State exception
     */
    public void setHost(String host) throws SipException {
        change();
        // Unlike the other setters, null is stored here; a URL without a host serializes as "".
        this.host = host;
    }

    /**
     * Вернуть порт присоединенный к имени хоста (hostname:port).
     *
     * @return int Если порт отсутствует то function return getDefaultPort()
     */
    public int getPort() {
        // Any port <= 0 counts as unset: -1 from construction, 0 after removePort().
        if (port > 0) {
            return port;
        }
        return getDefaultPort();
    }

    /**
     * Вернуть стандартный порт, соответствующий транспорту и протоколу, с которыми работает.
     * <table border="0">
     * <tr><td></td><td>SIP</td><td>SIPS</td></tr>
     * <tr><td>UDP</td><td>5060</td><td>5060</td></tr>
     * <tr><td>TLS</td><td>5061</td><td>5061</td></tr>
     * <tr><td>SCTP</td><td>5060</td><td>5060</td></tr>
     * <tr><td>TCP</td><td>5060</td><td>5061</td></tr>
     * </table>
     *
     * @return int порт по умолчанию для протокола и транспорта.
     */
    public int getDefaultPort() {

        String thisProtocol;
        // A missing protocol is treated as sip.
        if (hasProtocol()) {
            thisProtocol = getProtocol().toLowerCase();
        } else {
            thisProtocol = "sip";
        } /** Протокол по умолчанию SIP . */

        // Transport falls back to getDefaultTransport, so sips without a transport parameter gets
        // TCP and thus 5061. Plain sip gives 5061 only with TLS, and any other scheme, such as
        // tel, gets 5060.
        String thisTransport = getTransport().toLowerCase();
        if ("sips".equals(thisProtocol)) {
            if ("tls".equals(thisTransport) || "tcp".equals(thisTransport)) {
                return 5061;
            }
            return 5060;
        }

        if ("sip".equals(thisProtocol)) {
            if ("tls".equals(thisTransport)) {
                return 5061;
            }
            return 5060;
        }
        return 5060;
    }

    /**
     * Определить, проинициализирован ли номер порта.
     *
     * @return boolean
     */
    public boolean hasPort() {
        return port > 0;
    }

    /**
     * Установить номер порта, который относиться к hostname (host:port). Если порт
     * <= 0, то порт считается не заданным.
     *
     * @param port int
     * @throws SipException SipException
     */
    public void setPort(int port) throws SipException {
        change();
        // Stored unchecked; values <= 0 read back as unset.
        this.port = port;
    }

    /**
     * Очистить порт.
     *
     * @throws SipException SipException
     */
    public void removePort() throws SipException {
        change();
        port = 0;
    }

    /**
     * Проверить, проинициализирован ли объект, хранящий параметры URL. Если нет, то создать.
     */
    private void ensureParametersNotNull() {
        if (parameters == null) {
            parameters = new TreeMap();
        }
    }

    /**
     * Получить параметр по имени. <code>protocol[:]user[:password]@host[:port];param;param=value</code>
     *
     * @param name String
     * @return String Если объект параметра отсутствует, то <code>getParameter</code> вернет null.
     */
    public String getParameter(String name) {
        // Keys are stored as given. Names read by parse are lowercased, so a parsed
        // ";Transport=tcp" is found under "transport".
        return parameters != null ? (String) parameters.get(name) : null;
    }

    /**
     * Проверить наличие параметра
     *
     * @param name String
     * @return boolean
     */
    public boolean hasParameter(String name) {
        return parameters != null ? parameters.containsKey(name) : false;
    }

    /**
     * Установить параметр. Ключ сохраняется как есть. Если URL только для чтения, то
     * бросается исключение.
     *
     * @param name String
     * @param value String nullable
     * @throws SipException SipException
     */
    public void setParameter(String name, String value) throws SipException {
        change();
        ensureParametersNotNull();
        parameters.put(name, value);
    }

    /*
     * Внутренный метод: не экранирует и ничего не проверяет.
     */
    protected void setParameterWithoutCheck(String key, String value) {
        // Skips change(), so this also writes into a locked URL.
        ensureParametersNotNull();
        parameters.put(key, value);
    }

    /**
     * Удалить параметр.
     *
     * @param name String
     * @throws SipException SipException
     */
    public void removeParameter(String name) throws SipException {
        change();
        if (parameters != null) {
            parameters.remove(name);
        }
    }

    /**
     * Отдает объект класса <code>TreeMap</code>, который отсортирован по ключу.
     *
     * @return TreeMap
     */
    public Map getParameters() {
        // Returns the stored map itself, or null when none was set. Edits through it skip
        // change().
        return parameters;
    }

    /**
     * Отдает клон параметров. Может отсутствовать.
     *
     * @return TreeMap
     */
    public Map getParametersClone() {
        // The cast assumes a TreeMap, which holds for maps made by ensureParametersNotNull.
        return (parameters != null) ? (Map) ((TreeMap) parameters).clone() : null;
    }

    /**
     * Убедиться, что объект класса <code>TreeMap</code> проинициализирован. если null, то создать.
     */
    private void ensureUserParametersNotNull() {
        if (userParameters == null) {
            userParameters = new TreeMap();
        }
    }

    /**
     * Отдать параметр пользователя.<code> protocol:[user ; parameterName <code>=</code> parameterValue ]...</code>
     *
     * @param name String
     * @return String If the parameter is not has it will return null.
     */
    public String getUserParameter(String name) {
        return userParameters != null ? (String) userParameters.get(name) : null;
    }

    /**
     * Проверить, задан ли пользовательский параметр
     *
     * @return boolean
     */
    public boolean hasUserParameter(String name) {
        return userParameters != null ? userParameters.containsKey(name) : false;
    }

    /**
     * Установить пользовательский параметр. Ключ сохраняется как есть. Если URL только для
     * чтения, то бросается исключение.
     *
     * @param name String
     * @param value String.
     * @throws SipException SipException
     */
    public void setUserParameter(String name, String value) throws SipException {
        change();
        ensureUserParametersNotNull();
        userParameters.put(name, value);
    }

    /*
     * Внутренный метод: не экранирует и ничего не проверяет.
     */
    protected void setUserParameterWithoutCheck(String key, String value) {
        ensureUserParametersNotNull();
        userParameters.put(key, value);
    }

    /**
     * Удалить параметр пользователя.
     *
     * @param name String
     * @throws SipException SipException
     */
    public void removeUserParameter(String name) throws SipException {
        change();
        if (userParameters != null) {
            userParameters.remove(name);
        }
    }

    /**
     * Отдает объект класса <code>TreeMap</code>, который отсортирован по ключу.
     *
     * @return TreeMap
     */
    public Map getUserParameters() {
        return userParameters;
    }

    /**
     * Отдает копию параметров пользователя. Может отсутствовать.
     *
     * @return TreeMap
     */
    public Map getUserParametersClone() {
        return (userParameters != null) ? (Map) ((TreeMap) userParameters).clone() : null;
    }

    /**
     * Убедиться, проинициализирован ли объект класса <code>TreeMap</code>. Если нет, то создать.
     */
    private void ensureHeadersNotNull() {
        if (headers == null) {
            headers = new TreeMap();
        }
    }

    /**
     * Получить заголовок по имени (без учета регистра).
     *
     * @param name String
     * @return String Значение заголовка. При отсутствии функция вернет null.
     */
    public String getHeader(String name) {
        // Header names are stored lowercased, so lookup ignores case. A null name throws
        // NullPointerException.
        return headers != null ? (String) headers.get(name.toLowerCase()) : null;
    }

    /**
     * Проверить наличие заголовка.
     *
     * @param name String
     * @return boolean
     */
    public boolean hasHeader(String name) {
        return headers != null ? headers.containsKey(name.toLowerCase()) : false;
    }

    /**
     * Установить заголовок. Имя приводится к нижнему регистру. Новый заголовок заменяет старый.
     * Если значение невозможно установить, то выбрасывается исключение
     *
     * @param name String
     * @param value String.
     * @throws SipException SipException
     */
    public void setHeader(String name, String value) throws SipException {
        change();
        ensureHeadersNotNull();
        headers.put(name.toLowerCase(), value);
    }

    /**
     * Удалить заголовок.
     *
     * @param name String
     * @throws SipException SipException
     */
    public void removeHeader(String name) throws SipException {
        change();
        if (headers != null) {
            headers.remove(name.toLowerCase());
        }
    }

    /**
     * Должен быть вызван для получения обьекта, который содержит пары <code>ключ</code> +
     * <code>значения хеадтера</code>.
     *
     * @return TreeMap <br>Возвращает единственный обьект, который может иметь значение null если не
     *         был проинициализирован. <br>If null then is not initialized
     */
    public Map getHeaders() {
        return headers;
    }

    /**
     * Отдать клон заголовков. Может отсутствовать.
     *
     * @return TreeMap <br>Возвращает единственный обьект, который может иметь значение null если не
     *         был проинициализирован. <br>If null then is not initialized
     */
    public Map getHeadersClone() {
        return (headers != null) ? (Map) ((TreeMap) headers).clone() : null;
    }

    /**
     * Отдать значение параметра MAddr
     *
     * @return String
     */
    public String getMAddr() {
        return getParameter("maddr");
    }

    /**
     * Проверить, задан ли параметр MADDR
     *
     * @return boolean
     */
    public boolean hasMAddr() {
        return hasParameter("maddr");
    }

    /**
     * Установить параметр MADDR
     *
     * @param maddr String
     * @throws SipException SipException
     */
    public void setMAddr(String maddr) throws SipException {
        setParameter("maddr", maddr);
    }

    /**
     * Удалить MADDR
     *
     * @throws SipException void
     */
    public void removeMAddr() throws SipException {
        removeParameter("maddr");
    }

    /**
     * Отдать значение параметра method в SIP uri.
     *
     * @return String
     */
    public String getMethod() {
        return getParameter("method");
    }

    /**
     * Выяснить, задан ли параметр method.
     *
     * @return boolean
     */
    public boolean hasMethod() {
        return hasParameter("method");
    }

    /**
     * Установить значение параметра method.
     *
     * @param method String
     * @throws SipException SipException
     */
    public void setMethod(String method) throws SipException {
        setParameter("method", method);
    }

    /**
     * Удалить параметр method.
     *
     * @throws SipException SipException
     */
    public void removeMethod() throws SipException {
        removeParameter("method");
    }

    /**
     * Отдать значение транспорта. <ul>
     * <li>SIP: По умолчанию транспорт <code>UDP</code>
     * <li>SIPS: По умолчанию транспорт <code>TCP</code>
     * </ul>
     *
     * @return String
     */
    public String getTransport() {
        String result = getParameter("transport");
        if (result == null) {
            result = getDefaultTransport();
        }
        return result;
    }

    /**
     * Отдать только явно заданное значение транспорта.
     *
     * @return String null{hasTransport()==false};
     */
    public String getTransportWithoutDefault() {
        return getParameter("transport");
    }

    /**
     * Возвратить стандартный транспорт для протокола SIP-URI
     * <ul>
     * <li> если протокол = <code>sips</code>, то транспорт = <code>TCP</code>
     * <li> иначе транспорт = <code>UDP</code>
     * </ul>
     *
     * @return String "UDP" or "TCP"
     */
    public String getDefaultTransport() {
        if ("sips".equalsIgnoreCase(protocol)) { /** SIPS. */
            return "TCP";
        }
        return "UDP";
    }

    /**
     * Был ли задан параметр транспорта
     *
     * @return boolean
     */
    public boolean hasTransport() {
        return hasParameter("transport");
    }

    /**
     * Установить транспорт
     *
     * @param transport String
     * @throws SipException SipException
     */
    public void setTransport(String transport) throws SipException {
        setParameter("transport", transport);
    }

    /**
     * Удалить транспорт.
     *
     * @throws SipException SipException
     */
    public void removeTransport() throws SipException {
        removeParameter("transport");
    }

    /**
     * Возвратить TTL.
     *
     * @return <code>int</code> ttl. Если параметр не был задан, то возвращатся <code>-1</code>
     */
    public int getTTL() {
        String ttl = getParameter("ttl");
        // A non-numeric ttl makes Integer.parseInt throw NumberFormatException.
        return ttl != null ? Integer.parseInt(ttl) : -1;
    }

    /**
     * Проверить наличие значения параметра <code>TTL</code>
     *
     * @return boolean
     */
    public boolean hasTTL() {
        return hasParameter("ttl");
    }

    /**
     * Задать значение <code>TTL</code>
     *
     * @param ttl int
     * @throws SipException SipException
     */
    public void setTTL(int ttl) throws SipException {
        setParameter("ttl", Integer.toString(ttl));
    }

    /**
     * Удалить параметр.
     *
     * @throws SipException SipException
     */
    public void removeTTL() throws SipException {
        removeParameter("ttl");
    }

    /**
     * Сериализация
     *
     * @return String
     */
    public String toString() {
        // Calls generateBody directly, so toString neither caches nor locks.
        return generateBody();
    }

    /**
     * Получить обьект как строковое значение. Результат кешируется, а URL становится
     * доступным только для чтения.
     *
     * @return String
     */
    public String getBody() {
        if (body == null) {
            body = generateBody();
            // Locking on the first generation keeps the cache in step with the fields. Every
            // checked setter fails until unlock(), which also drops the cache.
            readOnly = true;
        }
        return body;
    }

    /**
     * Генерировать это тело.
     *
     * @return String
     */
    public String generateBody() {

        StringBuilder out = new StringBuilder();

        // to add protocol, if exist
        if (protocol != null) {
            out.append(protocol);
            out.append(':');
        }

        if (user != null) {
            out.append(EscapeUtil.escapeUrlUserName(user));
            if (password != null) {
                out.append(':');
                out.append(EscapeUtil.escapeUrlPassword(password));
            }
            // User parameters are written only when a user name is present.
            if (userParameters != null) {
                for (Map.Entry entry : (Set<Map.Entry>) userParameters.entrySet()) {
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    out.append(';');
                    out.append(EscapeUtil.escapeUrlParam(key));
                    if (value != null) {
                        out.append('=');
                        out.append(EscapeUtil.escapeUrlParam(value));
                    }
                }
            }
            out.append('@');
        }

        // common
        if (host == null) {
            // Without a host nothing is returned, even if scheme and user were already appended.
            return "";
        }

        out.append(host);
        // Only an explicit port is written. An unset one (-1 or 0) is left out rather than
        // replaced by the default.
        if (port > 0) {
            out.append(':');
            out.append(String.valueOf(port));
        }

        if (parameters != null) {
            // TreeMap iteration writes parameters in key order, not input order:
            // "sip:a@h;transport=tcp;lr" comes out as "sip:a@h;lr;transport=tcp".
            for (Map.Entry entry : (Set<Map.Entry>) parameters.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                out.append(';');
                out.append(EscapeUtil.escapeUrlParam(key));
                if (value != null) {
                    out.append('=');
                    out.append(EscapeUtil.escapeUrlParam(value));
                }
            }
        }
        if (headers != null) {
            // The first header is preceded by '?' and every following one by '&'.
            char q = '?';
            for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                out.append(q);
                q = '&';
                out.append(EscapeUtil.escapeUrlHeader(key));
                if (value != null) {
                    out.append('=');
                    out.append(EscapeUtil.escapeUrlHeader(value));
                }
            }
        }

        return out.toString();
    }

    /**
     * Для диагностики. Возвращает данные на выходе анализатора.
     *
     * @return String
     */
    public String toComponents() {

        StringBuilder out = new StringBuilder();

        out.append("protocol=");
        out.append(getProtocol());
        out.append("\n");

        if (hasUserName()) {
            out.append("user=");
            out.append(getUserName());
            out.append("\n");
        }

        if (hasUserPassword()) {
            out.append("password=");
            out.append(getUserPassword());
            out.append("\n");
        }

        out.append("host=");
        out.append(getHost());
        out.append("\n");

        // getPort and getTransport fall back to defaults, so the "default" lines show the computed
        // values.
        if (hasPort()) {
            out.append("port=");
            out.append(getPort());
            out.append("\n");
        } else {
            out.append("default port=");
            out.append(getPort());
            out.append("\n");
        }

        if (hasTransport()) {
            out.append("transport=");
            out.append(getTransport());
            out.append("\n");
        } else {
            out.append("default transport=");
            out.append(getTransport());
            out.append("\n");
        }

        return out.toString();
    }

    /**
     * Parse entry point
     *
     * @param str String
     * @throws SipException SipException
     */
    void parse(String str) throws SipException {
        parse(new ParseState(str));
    }

    // До двоеточия не более пяти букв; после него не короткое число (иначе это host:port)
    private boolean canBeProtocol(ParseState str, int pos) {
        // The text before the colon must be at most five letters once trimmed. The rest after the
        // colon counts as a port only when it is at most five characters, all decimal digits. So
        // "alice:5060" stays host:port, while "sip:alice@h" and "tel:+1234" yield a scheme.
        String beforeColon = str.substring(str.pos, pos).trim();
        String afterColon = str.substring(pos + 1).trim();
        if (beforeColon.length() > 5) {
            return false;
        }
        if (!onlyLetters(beforeColon)) {
            return false;
        }
        if (afterColon.length() > 5) {
            return true;
        }
        return !onlyDecimalDigits(afterColon);
    }

    /**
     * Parameters are stored through the checked setters, so parsing must run on an unlocked URL or
     * change() throws.
     */
    void parse(ParseState str) throws SipException {
        str.skipSpaces();

        int indexAt = str.indexOf('@');
        int indexColon = str.indexOf(':');
        // A colon after '@' belongs to host:port. Only a colon before '@', or one with no '@' at
        // all, is offered to canBeProtocol as the scheme separator. The scheme is stored trimmed
        // and lowercased.
        if (indexColon != -1 && (indexAt == -1 || indexColon < indexAt) && canBeProtocol(str, indexColon)) { // can be protocol
            protocol = str.substring(str.pos, indexColon).trim().toLowerCase();
            str.pos = indexColon + 1;
        }

        // scan user part
        if (indexAt != -1) {
            // join userString(password) ? host
            String userString = str.substring(str.pos, indexAt);
            str.pos = indexAt + 1;
            // generate user + password record
            int index1 = userString.indexOf(';');
            int index2 = userString.indexOf(':');
            // The user name ends at whichever of ':' or ';' comes first. Example:
            // "alice:pw;npdi@h" gives user "alice", password "pw" and user parameter "npdi" with a
            // null value.
            index1 = (index2 != -1 && (index1 == -1 || index2 < index1)) ? index2 : index1;
            if (index1 == -1) {
                user = EscapeUtil.unescape(userString);
            } else {
                // this user name part
                user = EscapeUtil.unescape(userString.substring(0, index1));
                index2 = index1;
                if (userString.charAt(index1) == ':') { // password
                    index2 = index1 + 1;
                    // The password runs from just after ':' to the next ';', or to the end of the
                    // user part.
                    index1 = userString.indexOf(';', index2);
                    index1 = (index1 == -1) ? userString.length() : index1;
                    password = EscapeUtil.unescape(userString.substring(index2, index1));
                    index2 = index1;
                }
                // The length check covers a password that runs to the end of the user part,
                // leaving no user parameters.
                if (index2 < userString.length() && userString.charAt(index2) == ';') { // user param
                    parseParameters(new ParseState(userString.substring(index2)), ParamType.USER_PARAM);
                }
            }
        }

        // scan host, port
        int hostEnd = str.indexOf(';');
        // The host part ends at the first ';', else at the first '?', else at end of input.
        hostEnd = (hostEnd == -1) ? str.indexOf('?') : hostEnd;
        hostEnd = (hostEnd == -1) ? str.length() : hostEnd;
        String hostString = str.substring(str.pos, hostEnd);
        int index1 = hostString.indexOf(']');
        // An IPv6 reference keeps its brackets in host, and only a ':' right after ']' starts the
        // port, so colons inside the address are never read as a port separator. Example:
        // "[::1]:5070" gives host "[::1]" and port 5070.
        if (index1 != -1) { // ipv6
            host = hostString.substring(0, index1 + 1);
            if (hostString.length() > host.length() && hostString.charAt(index1 + 1) == ':') { // there will be port
                // Integer.parseInt throws NumberFormatException, not SipException, when the port
                // text is not a number.
                port = Integer.parseInt(hostString.substring(index1 + 2));
            }
        } else {
            index1 = hostString.indexOf(':');
            if (index1 != -1) {
                host = hostString.substring(0, index1);
                port = Integer.parseInt(hostString.substring(index1 + 1));
            } else {
                host = hostString;
            }
        }
        str.pos = hostEnd;

        // scan params
        parseParameters(str, ParamType.URL_PARAM);

        // scan headers
        parseParameters(str, ParamType.URL_HEADER);

        // A parsed URL is left locked; the String constructor unlocks it again.
        readOnly = true;
    }

    private boolean onlyLetters(String str) {
        int length = str.length();
        for (int i = 0; i < length; i++) {
            // Character.isLetter also accepts non-ASCII letters.
            if (!Character.isLetter(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean onlyDecimalDigits(String str) {
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char ch = str.charAt(i);
            // Only ASCII digits count.
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Разобрать параметры пользователя, параметры URL или заголовки URL, в зависимости от типа.
     *
     * @param str ParseState
     * @param paramType ParamType
     * @throws SipException SipException
     */
    private void parseParameters(ParseState str, ParamType paramType) throws SipException {
        str.skipSpaces();
        while (str.isNotEOL()) {

            char ch = str.curChar();
            // Headers are introduced by '?' or '&', the other kinds by ';'. Any other character
            // ends this kind and leaves pos on it for the next call.
            if (paramType == ParamType.URL_HEADER) {
                if (ch != '&' && ch != '?') {
                    break;
                }
            } else {
                if (ch != ';') {
                    break;
                }
            }
            str.pos++;

            // skip separator and space
            str.skipSpaces();

            // parameter name
            int parNameOffset = str.pos;
            int parNameLen = 0;
            while (str.isNotEOL()) {
                ch = str.curChar();
                str.pos++;
                if (ch == '=' || ch == ';' || ch == ' ' || ch == '\t' || ch == '?' || ch == '&') {
                    break;
                }
                parNameLen++;
            }

            // An empty name, as in ";;" or ";=x", is rejected. A duplicate name replaces the
            // earlier value.
            if (parNameLen <= 0) {
                throw new SipException("BAD parameter name");
            }
            String parName = str.substring(parNameOffset, parNameOffset + parNameLen);

            // parameter value
            int parValueOffset = str.pos;
            int parValueLen = 0;
            if (ch == '=') {
                parValueOffset = str.pos;
                while (str.isNotEOL()) {
                    ch = str.curChar();
                    // Header values may contain ';', while the other kinds stop at it. All kinds
                    // stop at a space, tab, '&' or '?'.
                    if (ch == ' ' || ch == '\t' || ch == '&' || ch == '?' || (paramType != ParamType.URL_HEADER && ch == ';')) {
                        break;
                    }
                    parValueLen++;
                    str.pos++;
                }
            } else { // no value
                // The name loop has already consumed the character that ended the name, so
                // stepping back leaves a ';', '&' or '?' for the outer loop to read as the next
                // separator. For ";lr;transport=tcp" this returns to the second ';'. At end of
                // input it lands on the last name character, which then ends the loop.
                str.pos--;
            }

            // "name=" with nothing after '=' yields a null value, the same as a bare name, so both
            // serialize as just the name.
            String value = parValueLen <= 0 ? null : str.substring(parValueOffset, parValueOffset + parValueLen);

            // delete escape sequence
            parName = EscapeUtil.unescape(parName.toLowerCase());
            value = EscapeUtil.unescape(value);

            // add to
            switch (paramType) {
                case USER_PARAM:
                    setUserParameter(parName, value);
                    break;
                case URL_PARAM:
                    setParameter(parName, value);
                    break;
                case URL_HEADER:
                    setHeader(parName, value);
                    break;
            }
        }
    }

    enum ParamType {
        USER_PARAM, URL_PARAM, URL_HEADER;
    }
}
