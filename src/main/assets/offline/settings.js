(function () {
  const tab = document.createElement('section');
  tab.className = 'yasy-tab';
  tab.innerHTML = '<h3>Offline lessons</h3><input placeholder="Title"><textarea rows="6" '
    + 'placeholder="text | translation, one line per row"></textarea><button type="button">Save</button><p></p><ul></ul>';
  const [title, rows, save, note, list] = tab.querySelectorAll('input, textarea, button, p, ul');

  function render() {
    list.textContent = '';
    YasyStore.list().forEach((lesson, index) => {
      const remove = document.createElement('button');
      remove.type = 'button';
      remove.textContent = 'Remove';
      remove.onclick = () => {
        YasyStore.remove(index);
        render();
      };
      const item = document.createElement('li');
      item.append(lesson.title + ' ', remove);
      list.append(item);
    });
  }

  save.onclick = () => {
    const lines = rows.value.split('\n').map(row => row.split('|')).filter(parts => parts[0].trim())
      .map(parts => ({ text: parts[0].trim(), translation: (parts[1] || '').trim() }));
    if (!title.value.trim() || !lines.length) {
      note.textContent = 'A lesson needs a title and at least one line.';
      return;
    }
    YasyStore.save({ title: title.value.trim(), lines });
    title.value = rows.value = '';
    note.textContent = 'Saved.';
    render();
  };

  document.getElementById('student-settings-tabs').append(tab);
  render();
})();
