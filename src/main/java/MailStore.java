import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/** Хранение настроек, почтовых ящиков, адресной книги и писем в RMS */
public final class MailStore {
	/** Редактируемый почтовый ящик */
	public String incomingLogin;
	
	/**
	 * The fields from accountName to timestamp are one mailbox record. loadMailbox and saveMailbox
	 * must read and write them in exactly the same order and types.
	 */
	public String incomingPassword;

	public long timestamp = 0L;
	public int incomingPort = 0;
	public int smtpPort;
	public String smtpHost,
				  smtpLogin,
				  smtpPassword;
	public boolean smtpOwnAuth = true;
	public boolean smtpIncomingAuth = false;
	public boolean pop3 = true;
	public boolean deleteFromServer = false;
	public boolean keepInPhone = true;
	public boolean antispam = true;
	public boolean tls = true;
	public boolean ssl = true;
	public String userName,
				  email,
				  incomingHost,
				  accountName;

	/** Номера записей почтовых ящиков */
	public int[] mailboxIds;

	/** Редактируемый контакт */
	public String contactName,
				  contactAddress;
				  
	/** Номера записей контактов */
	public int[] addressIds;
	/** Номера записей писем */
	public int[] mailIds = new int[0];

	/** Общие настройки */
	public boolean smileys = true;
	public boolean showSubject = true;
	public boolean showFrom = true;
	public boolean showTo = true;
	public boolean showDate = true;
	public boolean showSize = true;
	public boolean showMailer = true;
	/**
	 * The settings fields are stored in record 4 of the "settings" store in this order.
	 * saveSettings and loadSettings must stay in step with each other.
	 */
	public int fontSize = 0;
	public int textSize = 8;
	public int heightAdjust = 0;

    /** Загружает настройки в переменные */
	public final void loadSettings() {
		// Layout of the "settings" store: record 1 holds the version string, records 2 and 3 are
		// cleared, and record 4 holds the general settings.
		RecordStore store = null;
	
		try {
			store = RecordStore.openRecordStore("settings", true);
			store.getNumRecords();
			String version = "";
			try {	
				// A missing or unreadable record 1 leaves the version empty, which sends execution
				// into the rebuild branch below.
				byte[] buff = store.getRecord(1);
				version = (new DataInputStream(new ByteArrayInputStream(buff))).readUTF();
			} catch (Exception e) { }
			// Only the stored "0.2" layout is read; any other version resets the store to
			// defaults.
			if (version.equals("0.2")) {
				/** Общие настройки */
				// Загружаем значения общих настроек
				DataInputStream is = new DataInputStream(new ByteArrayInputStream( store.getRecord(4)));
				smileys = is.readBoolean();
				showSubject = is.readBoolean();
				showFrom = is.readBoolean();
				showTo = is.readBoolean();
				showDate = is.readBoolean();
				showSize = is.readBoolean();
				showMailer = is.readBoolean();
				fontSize = is.readInt();
				textSize = is.readInt();
				heightAdjust = is.readInt();
				// Освобождаем поток
				is.close();
			} else {
				// Версия не совпадает: пересоздаём хранилище настроек
				store.closeRecordStore();

				// Deleting the store is allowed to fail, for example when it does not exist;
				// reopening with create = true gives a fresh store either way.
				try {
					RecordStore.deleteRecordStore("settings");
				} catch (Exception e) { }	

				store = RecordStore.openRecordStore("settings", true);

				// Поток для записи
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Поток для записи данных
				DataOutputStream os = new DataOutputStream(baos);
				// Записываем версию настроек
				os.writeUTF("0.2");
				// Записываем полученные данные в хранилище
				byte[] buff = baos.toByteArray();
				os.close();
				// On a fresh store this is the first record added, so the version string lands in
				// record 1.
				store.addRecord(buff, 0, buff.length);
				// Создаем пять пустых записей
				buff = new byte[0];
				// These five empty records become IDs 2 to 6, so records 2, 3 and 4 exist before
				// the setRecord calls below.
				store.addRecord(buff, 0, buff.length);
				store.addRecord(buff, 0, buff.length);
				store.addRecord(buff, 0, buff.length);
				store.addRecord(buff, 0, buff.length);
				store.addRecord(buff, 0, buff.length);

				clearSettingsRecord();
				clearFlagsRecord();
				// Writes the current field values into record 4 as the new defaults.
				saveSettings();
			}
			
			// On the rebuild path this closes the store that was reopened above. The clear and
			// save helpers each open and close their own handle.
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

    /**
     *  Функция для загрузки списка почтовых ящиков
     * @return - возвращает полученный список
     */
    public final String[] listMailboxes() {
        // Every list store keeps an index in record 1: an int count, then count pairs of UTF name
        // and int record ID.
        RecordStore staff;
        String[] mailbox = null;
        try {
            staff = RecordStore.openRecordStore("mailboxes", true);
            // Если хранилище пустое, то производим инициализацию
            if (staff.getNumRecords() == 0) {
                // Создаем индексную запись с нулевым количеством
                byte[] buff = new byte[4];
                // Four zero bytes decode as a count of 0, which makes an empty index.
                staff.addRecord(buff, 0, buff.length);
                staff.closeRecordStore();
                mailbox = new String[0];
				mailboxIds = new int[0];
            } else {
                // Считывание списка всех почтовых ящиков
                // (как имя, так и номер записи)
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(staff.getRecord(1)));
                // The record bytes were already copied into the stream, so closing the store first
                // does not affect parsing.
                staff.closeRecordStore();
                mailbox = new String[is.readInt()];
				mailboxIds = new int[mailbox.length];
				for (int i = 0; i < mailbox.length; i++) {
					mailbox[i] = is.readUTF();
					mailboxIds[i] = is.readInt();
				}
				is.close();
            }
        } catch (Exception e) { e.printStackTrace(); }
        // The result is null if opening or parsing failed; in that case mailboxIds may be left
        // unchanged.
        return mailbox;
    }

    /**
     *  Функция загрузки выбранного почтового ящика
     * @param id
     */
    public final void loadMailbox(int id) {
        // id is a position in the list, not a record ID. It is translated through mailboxIds,
        // which listMailboxes or an index update must have filled first.
        if (id < mailboxIds.length) {
            try {
				// Получаем номер записи
				id = mailboxIds[id];

                RecordStore staff = RecordStore.openRecordStore("mailboxes", false);
				// A record ID of 0 or less is treated as no record, and the fields are left
				// untouched.
				if (id > 0) {
					// Получаем нужную запись
                    DataInputStream is = new DataInputStream(new ByteArrayInputStream(staff.getRecord(id)));
                    // Read order must match the write order in saveMailbox.
                    accountName = is.readUTF();
					userName = is.readUTF();
					email = is.readUTF();
					incomingHost = is.readUTF();
					incomingPort = is.readInt();
					incomingLogin = is.readUTF();
					incomingPassword = is.readUTF();
					pop3 = is.readBoolean();
					smtpHost = is.readUTF();
					smtpPort = is.readInt();
					smtpLogin = is.readUTF();
					smtpPassword = is.readUTF();
					smtpOwnAuth = is.readBoolean();
					smtpIncomingAuth = is.readBoolean();
					deleteFromServer = is.readBoolean();
					keepInPhone = is.readBoolean();
					antispam = is.readBoolean();
					tls = is.readBoolean();
					ssl = is.readBoolean();
					timestamp = is.readLong();
                }
                staff.closeRecordStore();
            } catch (Exception e) { e.printStackTrace(); }
		}
    }

    /** Добавляем значение */
    public final void appendMailbox() {
		// Passing the current length as id falls outside the index, which makes updateMailboxIndex
		// take the append path.
		saveMailbox(mailboxIds.length);
    }

    /**
     *  Функция сохранения отредактированного почтового ящика
     * @param id
     */
    public final void saveMailbox(int id) {
        // For an append, the index update must run first: it creates the empty record and puts its
        // ID into mailboxIds[id], which setRecord below relies on.
        RecordStore staff;
        try {
            staff = RecordStore.openRecordStore("mailboxes", false);
			// Сначала обновляем массив записей
            updateMailboxIndex(staff, id, accountName);

            // Поток для записи
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Поток для записи отредактированных данных
            DataOutputStream os = new DataOutputStream(baos);
            // Field order and types must match the reads in loadMailbox.
            os.writeUTF(accountName);
            os.writeUTF(userName);
			os.writeUTF(email);
			os.writeUTF(incomingHost);
			os.writeInt(incomingPort);
			os.writeUTF(incomingLogin);
			os.writeUTF(incomingPassword);
			os.writeBoolean(pop3);
			os.writeUTF(smtpHost);
			os.writeInt(smtpPort);
			os.writeUTF(smtpLogin);
			os.writeUTF(smtpPassword);
			os.writeBoolean(smtpOwnAuth);
			os.writeBoolean(smtpIncomingAuth);
			os.writeBoolean(deleteFromServer);
			os.writeBoolean(keepInPhone);
			os.writeBoolean(antispam);
			os.writeBoolean(tls);
			os.writeBoolean(ssl);
			os.writeLong(timestamp);
            // Записываем полученные данные в хранилище
            byte[] buff = baos.toByteArray();
            os.close();
            staff.setRecord(mailboxIds[id], buff, 0, buff.length);
            staff.closeRecordStore();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     *  Функция удаления почтового ящика
     * @param id - номер удаляемого почтового ящика
     */
    public final void deleteMailbox(int id) {
        RecordStore staff;
        try {
            staff = RecordStore.openRecordStore("mailboxes", false);
			// The data record is removed first, then its entry is dropped from the index so the
			// positions shift down.
			staff.deleteRecord(mailboxIds[id]);
            updateMailboxIndex(staff, id, null);
            staff.closeRecordStore();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     *  Функция обновления индекса всех почтовых ящиков
     * @param staff
     * @param id
     * @param name
     * @throws java.lang.Exception
     */
    private void updateMailboxIndex(RecordStore staff, int id, String name) throws Exception {
		// Количество записей
		int count;
		// Устанавливаем флаг создания
		boolean create = false;

		// Считываем индексную запись
		byte[] buff = staff.getRecord(1);
		// Поток для считывания
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(buff));
		// Поток для записи новых значений общего индекса
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Поток для записи отредактированных данных
		DataOutputStream os = new DataOutputStream(baos);
        // Modes: a null name with an id in range deletes, a non-null name with an id in
        // range renames, and any id out of range appends. mailboxIds is rebuilt to match the new
        // index.
        int i;

        count = is.readInt();
        // Удаление записи
		if (name == null && id >= 0 && id < count) {
            --count;
			mailboxIds = new int[count];
        } 
		// Правка записи
        else if (id >= 0 && id < count) {
            // A null name with an id in range is already taken by the delete branch, so this
            // return is never reached.
            if (name == null) return;
        }
        // Добавление записи
        else {
            ++count;
			mailboxIds = new int[count];
			create = true;
        }
        os.writeInt(count);
        // Обновление имен записей массива
		for (i = 0; i < count && !(i == count - 1 && create); i++) {
			// Delete example: with count 3 and id 1, count becomes 2. At i = 1 the old entry 1 is
			// skipped and old entry 2 is copied into slot 1.
			if (i == id) {
                if (name != null) {
                    is.readUTF();
                    os.writeUTF(name);
					mailboxIds[i] = is.readInt();
                    os.writeInt(mailboxIds[i]);
                    continue;
                } else {
                    is.readUTF();
				    is.readInt();
                }
            }
            os.writeUTF(is.readUTF());
			mailboxIds[i] = is.readInt();
            os.writeInt(mailboxIds[i]);
        }
        // Добавляем имя в массив
		if (create) {
            os.writeUTF(name);
			// Получаем индекс записи, которую добавляем в хранилище
			mailboxIds[i] = staff.getNextRecordID();
            os.writeInt(mailboxIds[i]);
			// Создаем пустую запись почтового ящика
            buff = new byte[0];
            staff.addRecord(buff, 0, buff.length);
        }
        // Записываем сформированный индекс в хранилище
        buff = baos.toByteArray();
        is.close();
        os.close();
        // The index is written last. If an exception occurs earlier, record 1 keeps its previous
        // content.
        staff.setRecord(1, buff, 0, buff.length);
    }

    /**
     *  Функция очистки содержимого второй записи настроек
     */
    private static void clearSettingsRecord() {
        // The stream is never written to, so record 2 is set to zero bytes.
        try {
            // Поток для записи
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Поток для записи данных
            DataOutputStream os = new DataOutputStream(baos);

            // Записываем пустые данные в хранилище
            byte[] buff = baos.toByteArray();
            os.close();
            baos.close();
            RecordStore staff = RecordStore.openRecordStore("settings", true);
            staff.setRecord(2, buff, 0, buff.length);
            staff.closeRecordStore();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     *  Функция для загрузки списка контактов
     * @return - возвращает полученный список
     */
    public final String[] listAddresses() {
        // This has the same index layout as mailboxes: record 1 holds a count, then name and
        // record ID pairs. Failures return null silently.
        RecordStore staff;
        String[] addrbook = null;
        try {
            staff = RecordStore.openRecordStore("adrbook", true);
            // Если хранилище пустое, то производим инициализацию
            if (staff.getNumRecords() == 0) {
                // Создаем индексную запись с нулевым количеством
                byte[] buff = new byte[4];
                staff.addRecord(buff, 0, buff.length);
                staff.closeRecordStore();
				addressIds = new int[0];
                addrbook = new String[0];
            } else {
                // Считывание списка всех контактов
                // (как имя, так и номер записи)
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(staff.getRecord(1)));
                staff.closeRecordStore();
                addrbook = new String[is.readInt()];
				addressIds = new int[addrbook.length];
				for (int i = 0; i < addrbook.length; i++) {
					addrbook[i] = is.readUTF();
					addressIds[i] = is.readInt();
				}
				is.close();
            }
        } catch (Exception e) { }
        return addrbook;
    }

    /**
     *  Функция загрузки выбранного контакта
     * @param id
     */
    public final void loadAddress(int id) {
        // The list position is translated through addressIds, which listAddresses must have
        // filled.
        if (id < addressIds.length) {
            try {
				// Получаем номер записи
				id = addressIds[id];

                RecordStore staff = RecordStore.openRecordStore("adrbook", false);
                if (id > 0) {
					// Получаем нужную запись
                    DataInputStream is = new DataInputStream(new ByteArrayInputStream(
						staff.getRecord(id)));
                    contactName = is.readUTF();
                    contactAddress = is.readUTF();
                }
                staff.closeRecordStore();
            } catch (Exception e) { }
		}
    }

    /** Добавляем значение */
    public final void appendAddress() {
		// Appending is saving at position == length, which is out of range and so triggers the
		// append path of the index update.
		saveAddress(addressIds.length);
    }

    /**
     *  Функция сохранения отредактированного контакта
     * @param id
     */
    public final void saveAddress(int id) {
        RecordStore staff;
        try {
            staff = RecordStore.openRecordStore("adrbook", false);

			// Сначала обновляем массив записей
            updateAddressIndex(staff, id, contactName);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            DataOutputStream os = new DataOutputStream(baos);

			// Записываем данные о контакте
            os.writeUTF(contactName);
            os.writeUTF(contactAddress);

			// Записываем полученные данные в хранилище
            byte[] buff = baos.toByteArray();
            os.close();
            staff.setRecord(addressIds[id], buff, 0, buff.length);
            staff.closeRecordStore();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     *  Функция удаления контакта
     * @param id - номер удаляемого контакта
     */
    public final void deleteAddress(int id) {
        RecordStore staff;
        try {
            staff = RecordStore.openRecordStore("adrbook", false);
			staff.deleteRecord(addressIds[id]);
            updateAddressIndex(staff, id, null);
            staff.closeRecordStore();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     *  Функция обновления индекса всех контактов
     * @param staff
     * @param id
     * @param name
     * @throws java.lang.Exception
     */
    private void updateAddressIndex(RecordStore staff, int id, String name) throws Exception {
		// Количество записей
		int count;
		// Устанавливаем флаг создания
		boolean create = false;

		// Считываем индексную запись
		byte[] buff = staff.getRecord(1);
		// Поток для считывания
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(buff));
		// Поток для записи новых значений общего индекса
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Поток для записи отредактированных данных
		DataOutputStream os = new DataOutputStream(baos);
        // This works like updateMailboxIndex: null name deletes, an in-range id renames, and an
        // out-of-range id appends.
        int i;

        count = is.readInt();
        // Удаление записи
		if (name == null && id >= 0 && id < count) {
            --count;
			addressIds = new int[count];
        } 
		// Правка записи
        else if (id >= 0 && id < count) {
            if (name == null) return;
        }
        // Добавление записи
        else {
            ++count;
			addressIds = new int[count];
			create = true;
        }
        // Новое количество записей
        os.writeInt(count);
        // Обновление имен записей массива
		for (i = 0; i < count && !(i == count - 1 && create); i++) {
			if (i == id) {
                if (name != null) {
                    is.readUTF();
                    os.writeUTF(name);
					addressIds[i] = is.readInt();
                    os.writeInt(addressIds[i]);
                    continue;
                } else {
                    is.readUTF();
				    is.readInt();
                }
            }
            os.writeUTF(is.readUTF());
			addressIds[i] = is.readInt();
            os.writeInt(addressIds[i]);
        }
        // Добавляем имя в массив
		if (create) {
            os.writeUTF(name);
			// Получаем индекс записи, которую добавляем в хранилище
			addressIds[i] = staff.getNextRecordID();
            os.writeInt(addressIds[i]);
			// Создаем пустую запись контакта
            buff = new byte[0];
            staff.addRecord(buff, 0, buff.length);
        }
        // Записываем сформированный индекс в хранилище
        buff = baos.toByteArray();
        is.close();
        os.close();
        staff.setRecord(1, buff, 0, buff.length);
    }

    /**
     *  Функция очистки содержимого третьей записи настроек
     */
    private static void clearFlagsRecord() {
        // Like clearSettingsRecord, this sets record 3 to zero bytes.
        try {
            // Поток для записи
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Поток для записи данных
            DataOutputStream os = new DataOutputStream(baos);

            // Записываем пустые данные в хранилище
            byte[] buff = baos.toByteArray();
            os.close();
            baos.close();
            RecordStore staff = RecordStore.openRecordStore("settings", true);
            staff.setRecord(3, buff, 0, buff.length);
            staff.closeRecordStore();
        } catch (Exception e) { }
    }

	/** Сохраняет настройки */
	public final void saveSettings() {
		RecordStore store = null;
	
		try {

			// Поток для записи
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Поток для записи отредактированных данных
			DataOutputStream os = new DataOutputStream(baos);

			/** Общие настройки */
			os.writeBoolean(smileys);
			os.writeBoolean(showSubject);
			os.writeBoolean(showFrom);
			os.writeBoolean(showTo);
			os.writeBoolean(showDate);
			os.writeBoolean(showSize);
			os.writeBoolean(showMailer);
			os.writeInt(fontSize);
			os.writeInt(textSize);
			os.writeInt(heightAdjust);

			// Записываем полученные данные в хранилище
			byte[] buff = baos.toByteArray();
			os.close();
			baos.close();
			// Record 4 must already exist; loadSettings creates records 1 to 6 when it rebuilds
			// the store.
			store = RecordStore.openRecordStore("settings", true);
			store.setRecord(4, buff, 0, buff.length);
			store.closeRecordStore();

		} catch (Exception e) {
		}
	}

    /**
     *  Функция для загрузки списка писем
     * @param folder - имя хранилища писем
     * @return - возвращает полученный список
     */
    public final String[] listMails(String folder) {
        RecordStore staff;
        String[] mails = null;
        try {
            // folder is used directly as the store name. An empty store gets a zero-count index in
            // record 1.
            staff = RecordStore.openRecordStore(folder, true);
            // Если хранилище пустое, то производим инициализацию
            if (staff.getNumRecords() == 0) {
                // Создаем индексную запись с нулевым количеством
                byte[] buff = new byte[4];
                staff.addRecord(buff, 0, buff.length);
                staff.closeRecordStore();
				mailIds = new int[0];
                mails = new String[0];
            } else {
                // Считывание списка всех писем
                // (как имя, так и номер записи)
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(staff.getRecord(1)));
                staff.closeRecordStore();
                mails = new String[is.readInt()];
				mailIds = new int[mails.length];
				for (int i = 0; i < mails.length; i++) {
					mails[i] = is.readUTF();
					mailIds[i] = is.readInt();
				}
				is.close();
            }
        } catch (Exception e) { }
        return mails;
    }

    /**
     *  Функция загрузки выбранного письма
     * @param folder - имя хранилища писем
     * @param id
     */
    public final MailMessage loadMail(String folder, int id) {
		// Mail record layout: UTF headersOnly flag, int header count, int body line count, then
		// that many UTF headers followed by UTF body lines.
		System.out.println("= getMail0 №"+ id);

		MailMessage msg = new MailMessage();
		// The index is read from this folder, whichever folder was listed last.
		listMails(folder);

        // The index comes from mailIds, just filled from this folder.
        if (id < mailIds.length) {
            try {
				// Получаем номер записи
				id = mailIds[id];

                RecordStore staff = RecordStore.openRecordStore(folder, false);
                if (id > 0) {
					// Получаем нужную запись
                    DataInputStream is = new DataInputStream(new ByteArrayInputStream(
						staff.getRecord(id)));
					msg.headersOnly = is.readUTF();
					int i, 
						hlen = is.readInt(),
						blen = is.readInt();

                    for (i=0; i<hlen; i++)
                        msg.addHeader(is.readUTF());
                    for (i=0; i<blen; i++)
                        msg.addBodyLine(is.readUTF());
                }
                staff.closeRecordStore();
            } catch (Exception e) { }
		}

		return msg;
    }

    /**
     *  Функция загрузки выбранного письма с ограничением
     * количества строк текста
     * @param folder - имя хранилища писем
     * @param id
     * @param linesCount - наибольшее количество строк текста
     */
    public final MailMessage loadMailHeaders(String folder, int id, int linesCount) {
		// Headers are always read in full. Body lines stop at linesCount, and the unread rest of
		// the record is ignored.
		System.out.println("= getMail №"+ id);

		MailMessage msg = new MailMessage();
		listMails(folder);

        if (id < mailIds.length) {
            try {
				// Получаем номер записи
				id = mailIds[id];

                RecordStore staff = RecordStore.openRecordStore(folder, false);
                if (id > 0) {
					// Получаем нужную запись
                    DataInputStream is = new DataInputStream(new ByteArrayInputStream(
						staff.getRecord(id)));
					msg.headersOnly = is.readUTF();
					int i, 
						hlen = is.readInt(),
                        blen = is.readInt(), counter = 0;

                    for (i=0; i<hlen; i++)
                        msg.addHeader(is.readUTF());
                    // A linesCount of 0 or less reads no body lines.
                    for (i=0; i<blen && counter < linesCount; i++, counter++)
                        msg.addBodyLine(is.readUTF());
                }
                staff.closeRecordStore();
            } catch (Exception e) { e.printStackTrace(); }
		}

		return msg;
    }

    /** Добавляем значение */
    public final void appendMail(String folder, MailMessage msg, String prop) {
		// An out-of-range position with a non-null prop makes updateMailIndex append a new entry
		// named prop.
		saveMail(folder, msg, listMails(folder).length, prop);
    }

    /**
     *  Функция сохранения письма
     * @param folder - имя хранилища писем
     * @param msg
     * @param id
     * @param prop - имя письма в индексе
     */
    public final void saveMail(String folder, MailMessage msg, int id, String prop) {
        RecordStore staff;
        try {
            staff = RecordStore.openRecordStore(folder, false);
			// Сначала обновляем массив записей
            updateMailIndex(staff, id, prop);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            DataOutputStream os = new DataOutputStream(baos);

			// Записываем данные письма
			int hlen = msg.headerCount,
				blen = msg.getLineCount();
			// The headersOnly flag and every line go through writeUTF, which caps each encoded
			// string at 65535 bytes; longer strings throw, and the catch drops the save.
			os.writeUTF(msg.headersOnly);
			os.writeInt(hlen);
			os.writeInt(blen);
			for (int i = 0; i < hlen; i++)
				os.writeUTF(StringUtils.replace(msg.getHeaderLine(i), "¬", " "));
			for (int i = 0; i < blen; i++)
				os.writeUTF(StringUtils.replace(msg.getLine(i), "¬", " "));

			// Записываем полученные данные в хранилище
            byte[] buff = baos.toByteArray();
            os.close();
            staff.setRecord(mailIds[id], buff, 0, buff.length);
            staff.closeRecordStore();
        } catch (Exception e) { }
    }

    /**
     *  Функция удаления письма
     * @param folder - имя хранилища писем
     * @param id - номер удаляемого письма
     */
    public final void deleteMail(String folder, int id) {
        RecordStore staff;
        try {
            listMails(folder);
            staff = RecordStore.openRecordStore(folder, false);
			staff.deleteRecord(mailIds[id]);
            updateMailIndex(staff, id, null);
            staff.closeRecordStore();
        } catch (Exception e) { }
    }

    /**
     *  Функция обновления индекса всех писем
     * @param staff
     * @param id
     * @param prop
     * @throws java.lang.Exception
     */
    private void updateMailIndex(RecordStore staff, int id, String prop) throws Exception {
		// Количество записей
		int count;
		// Устанавливаем флаг создания
		boolean create = false;

		// Считываем индексную запись
		byte[] buff = staff.getRecord(1);
		// Поток для считывания
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(buff));
		// Поток для записи новых значений общего индекса
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Поток для записи отредактированных данных
		DataOutputStream os = new DataOutputStream(baos);
        int i;

        count = is.readInt();
        // Удаление записи
		if (prop == null && id >= 0 && id < count) {
            --count;
			mailIds = new int[count];
        } 
		// Правка записи
        else if (id >= 0 && id < count) {
            if (prop == null) return;
        }
        // Добавление записи
        else {
            ++count;
			mailIds = new int[count];
			create = true;
        }
        os.writeInt(count);
        // Обновление имен записей массива
		for (i = 0; i < count && !(i == count - 1 && create); i++) {
			if (i == id) {
                if (prop != null) {
                    is.readUTF();
                    os.writeUTF(prop);
					mailIds[i] = is.readInt();
                    os.writeInt(mailIds[i]);
                    continue;
                } else {
                    is.readUTF();
				    is.readInt();
                }
            }
            os.writeUTF(is.readUTF());
			mailIds[i] = is.readInt();
            os.writeInt(mailIds[i]);
        }
        // Добавляем имя в массив
		if (create) {
            os.writeUTF(prop);
			// Получаем индекс записи, которую добавляем в хранилище
			mailIds[i] = staff.getNextRecordID();
            os.writeInt(mailIds[i]);
			// Создаем пустую запись письма
            buff = new byte[0];
            staff.addRecord(buff, 0, buff.length);
        }
        // Записываем сформированный индекс в хранилище
        buff = baos.toByteArray();
        is.close();
        os.close();
        staff.setRecord(1, buff, 0, buff.length);
    }

    /**
     *  Функция, удаляющая хранилище; ошибки игнорируются
     * @param record
     */
    public static void deleteStore(String record) {
        try {
            // A missing store and other store errors are both ignored.
            RecordStore.deleteRecordStore(record);
        } catch (RecordStoreNotFoundException rsnfe) { } 
		catch (RecordStoreException e) { }
    }
}
