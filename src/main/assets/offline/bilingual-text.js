window.BilingualText = {
  render(lines) {
    const list = document.createElement('ol');
    lines.forEach(line => {
      const text = document.createElement('p');
      text.textContent = line.text;
      const translation = document.createElement('p');
      translation.className = 'translation';
      translation.textContent = line.translation;
      const item = document.createElement('li');
      item.append(text, translation);
      list.append(item);
    });
    return list;
  }
};
